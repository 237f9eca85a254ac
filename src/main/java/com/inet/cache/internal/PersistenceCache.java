/*
 * Keeps cache values as child entries of a persistence entry and hands the storage work to a
 * PersistenceCacheStore; stored children become placeholders when entries are loaded, and release
 * shuts the store down.
 */
package com.inet.cache.internal;

import com.inet.cache.InetSerializable;
import com.inet.cache.PersistenceKey;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.persistence.PersistenceEntry;

import java.io.IOException;

/**
 * A {@link Cache} implementation that use the distributed persistence feature.
 */
public class PersistenceCache extends AbstractCache<PersistenceKey, InetSerializable>
{

    private final PersistenceCacheStore store;

    private final PersistenceEntry entryRoot;

    public PersistenceCache( PersistenceEntry data )
    {
        store = new PersistenceCacheStore( data );
        this.entryRoot = data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    CacheEntry create( PersistenceKey key, InetSerializable value ) throws Exception
    {
        // Writes the serialized value under the key's keyValue and returns a placeholder that
        // loads it again only when it is needed.
        return store.write( key, value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void release()
    {
        store.onShutdown();
        ShutdownManager.remove( store );
    }

    @Override
    void loadEntries( CacheStore<PersistenceKey, InetSerializable> storage )
    {
        try
        {
            store.loadChildEntries( storage );
        }
        catch( IOException ex )
        {
            // loadEntries declares no checked exception, so the IOException is wrapped in an
            // unchecked one.
            throw new IllegalStateException( ex );
        }
    }
}
