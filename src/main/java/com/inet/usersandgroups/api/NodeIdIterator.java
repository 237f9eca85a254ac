package com.inet.usersandgroups.api;

import com.inet.id.GUID;
import com.inet.persistence.PersistenceEntry;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * Iterates over the IDs of the node folders of a {@link FileSystemPersistenceDirectoryStructure}. Entries whose name is
 * no {@link GUID} and folders without the wanted value are skipped.
 */
public class NodeIdIterator implements Iterator<GUID> {

    @Nonnull
    private final Iterator<PersistenceEntry> folders;

    @Nonnull
    private final String fileName;

    private GUID next;

    /**
     * Create the iterator.
     *
     * @param folders the children of the root entry
     * @param fileName the name of the value that a node folder must hold
     */
    NodeIdIterator( @Nonnull Iterator<PersistenceEntry> folders, @Nonnull String fileName ) {
        this.folders = folders;
        this.fileName = fileName;
    }

    @Override
    public boolean hasNext() {
        while( next == null && folders.hasNext() ) {
            PersistenceEntry folder = folders.next();
            try {
                GUID id = GUID.valueOf( folder.getName() );
                if( folder.resolve( fileName ).exists() ) {
                    next = id;
                }
            } catch( IllegalArgumentException e ) {
                // no node folder
            }
        }
        return next != null;
    }

    @Override
    public GUID next() {
        if( !hasNext() ) {
            throw new NoSuchElementException();
        }
        GUID id = next;
        next = null;
        return id;
    }
}
