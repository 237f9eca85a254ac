package com.inet.persistence.file;

import com.inet.annotations.InternalApi;
import com.inet.persistence.EventLogPersistence;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.PersistenceListener;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.persistence.spi.PersistenceHelper;
import com.inet.search.index.FileSearchIndexPersistence;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import java.io.File;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Implementation for a {@link Persistence} that is saved in file system files
 */
@InternalApi
public class FilePersistence implements Persistence
{

    /**
     * Base folder for every entry, event log and search index of this persistence.
     */
    private final File root;

    FilePersistence( File root )
    {
        this.root = root;
    }

    @Override
    @Nonnull
    public PersistenceEntry resolve( @Nonnull String path )
    {
        // Resolving against "/" turns relative and absolute input alike into an absolute internal
        // path, which the entry then maps below root.
        return new FilePersistenceEntry( root, PersistenceHelper.resolve( "/", path ) );
    }

    @Override
    public String getUID()
    {
        // The UID depends only on the spelling of the root path, so two spellings of the same
        // folder give different UIDs; a negative hash such as -1 gives "ffffffff".
        return Integer.toHexString( root.toString().hashCode() );
    }

    /**
     * Get the folder that is used by this instance
     *
     * @return the folder, never null
     */
    public Path getPersistenceFolder()
    {
        return root.toPath();
    }

    @Override
    @Nonnull
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
    public EventLogPersistence getEventLogPersistence( String name )
    {
        // The name is not checked here and ".csv" is appended below the "eventlog" subfolder.
        // Every call returns a new instance, so instances share no open writer.
        return new FileEventLogPersistence( new File( getPersistenceFolder().resolve( "eventlog" ).toFile(), name + ".csv" ) );
    }

    @Override
    public <T> void registerListener( @Nonnull PersistenceListener<T> listener )
    {
        // File persistence does not send events
    }

    @Override
    public <T> void sendEvent( @Nonnull T event )
    {
        // File persistence does not send events
    }

    @Override
    public int getNodeCount()
    {
        // A file persistence is always a single node.
        return 1;
    }

    @Override
    public void registerNodeListener( @Nonnull PersistenceListener<Boolean> listener )
    {
        // File persistence does not send events
    }

    @Override
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
    public <ID> SearchIndexPersistence<ID> getSearchIndexPersistence( @Nonnull String name )
    {
        // The name is appended below "index/" without a check, like the event log name.
        return new FileSearchIndexPersistence<>( new File( root, "index/" + name ) );
    }

    /**
     * @param key That lock needs
     * @return the lock object. Is null if it was not possible to create a lock.
     * @see ServerLock
     */
    @Override
    @Nullable
    public ServerLock tryLock( @Nonnull String key )
    {
        // Delegates to ThreadUtils; nothing below root is used for locking.
        return ThreadUtils.tryLock( key );
    }

    /**
     * @param key That lock needs
     * @return the lock object. Is null if it was not possible to create a lock.
     * @see ServerLock
     */
    @Override
    @Nullable
    public ServerLock tryReadLock( @Nonnull String key )
    {
        return ThreadUtils.tryReadLock( key );
    }

    /**
     * @param key That lock needs
     * @return the lock object. Is null if it was not possible to create a lock.
     * @see ServerLock
     */
    @Override
    @Nullable
    public ServerLock tryWriteLock( @Nonnull String key )
    {
        return ThreadUtils.tryWriteLock( key );
    }

    /**
     * @param key key to lock on, e.g. className
     * @param timeOut the timeout
     * @return the lock object
     * @see ServerLock
     */
    @Override
    @Nonnull
    public ServerLock getReadLock( @Nonnull String key, long timeOut )
    {
        return ThreadUtils.getReadLock( key, timeOut );
    }

    /**
     * @param key key to lock on, e.g. className
     * @param timeOut the timeout
     * @return the lock object
     * @see ServerLock
     */
    @Override
    @Nonnull
    public ServerLock getWriteLock( @Nonnull String key, long timeOut )
    {
        return ThreadUtils.getWriteLock( key, timeOut );
    }

}
