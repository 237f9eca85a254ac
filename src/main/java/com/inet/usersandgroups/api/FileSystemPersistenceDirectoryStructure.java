package com.inet.usersandgroups.api;

import com.inet.id.GUID;
import com.inet.persistence.PersistenceEntry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The layout of nodes (users or groups) below a root entry of the persistence: one folder per node, named by its
 * {@link GUID}, which holds the node's data in a JSON file and may hold further values.
 */
public class FileSystemPersistenceDirectoryStructure {

    /**
     * The name of the JSON file in each node folder.
     */
    public static final String JSON_DATA_FILE = "data.json";

    @Nonnull
    private final PersistenceEntry root;

    /**
     * Create the structure below a root entry.
     *
     * @param root the entry that holds the node folders
     */
    public FileSystemPersistenceDirectoryStructure( @Nonnull PersistenceEntry root ) {
        this.root = root;
    }

    /**
     * Returns the folder of a node.
     *
     * @param id the ID of the node
     * @return the folder entry
     */
    public @Nonnull PersistenceEntry getNodeDirectory( @Nonnull GUID id ) {
        return root.resolve( id.toString() );
    }

    /**
     * Returns the JSON data file of a node.
     *
     * @param id the ID of the node
     * @return the file entry
     */
    public @Nonnull PersistenceEntry getJsonDataFile( @Nonnull GUID id ) {
        return getNodeDirectory( id ).resolve( JSON_DATA_FILE );
    }

    /**
     * Returns an iterator over the IDs of the nodes whose folder holds a value of the given name.
     *
     * @param fileName the name of the value that the node folders must hold, or null for the JSON data file
     * @return the iterator
     */
    public @Nonnull NodeIdIterator getNodeIdIterator( @Nullable String fileName ) {
        return new NodeIdIterator( root.getChildren().iterator(), fileName == null ? JSON_DATA_FILE : fileName );
    }
}
