package com.inet.cache.internal;

import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.logging.LogManager;
import com.inet.persistence.PersistenceEntry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * A cache used by {@link PersistenceCache} to hold the cache in the persistence.
 */
public class PersistenceCacheStore extends BaseCache<PersistenceKey, InetSerializable>
{

    private CacheStore<PersistenceKey, InetSerializable> entries;

    private final PersistenceEntry rootEntry;

    public PersistenceCacheStore( @Nonnull PersistenceEntry rootEntry )
    {
        this.rootEntry = rootEntry;
    }

    /**
     * Store the value in the persistence.
     * 
     * @param key the key
     * @param value the value
     * @return the entry of the stored value
     * @throws Exception on error
     */
    CacheEntry<PersistenceKey, InetSerializable> write( PersistenceKey key, InetSerializable value ) throws Exception
    {
        // Record layout: one byte with the class name length, the UTF-8 class name, then the
        // serializer output. The name must encode to at most 255 bytes.
        InetSerializer serializer = value.getSerializer();
        Class<? extends InetSerializer> serClass = serializer.getClass();
        byte[] className = serClass.getName().getBytes( StandardCharsets.UTF_8 );
        FastByteArrayOutputStream os = new FastByteArrayOutputStream( 64 * 1024 );
        os.write( className.length );
        os.write( className );
        serializer.write( os, value );
        // Closed before toByteArray() so all written bytes are in the array.
        os.close();

        String keyValue = key.keyValue();
        byte[] data = os.toByteArray();
        // Each key is stored as its own child of the root entry, named by keyValue().
        rootEntry.resolve( keyValue ).setBytes( data );
        // The size is the full byte count, including the class name header.
        return new PersistedCacheEntry( rootEntry, keyValue, data.length );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onShutdown()
    {
        boolean delete = false;
        if( entries != null )
        {
            // Emptiness is decided before swapAll(). Only an empty store deletes the root entry
            // with all its children.
            delete = entries.size() == 0;
            try
            {
                // A failure is logged so that shutdown still completes.
                entries.swapAll();
            }
            catch( Exception e )
            {
                MemoryObserver.LOGGER.error( e );
                e.printStackTrace( System.err );
            }
            entries.setEnabled( false );
            entries = null;
        }
        finish();

        if( delete )
        {
            rootEntry.deleteTree();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void finish()
    {
        // nothing to do
    }

    /**
     * Create a placeholder for each stored child entry of the root entry.
     * 
     * @param entries CacheStore
     * @throws IOException throws on error
     */
    void loadChildEntries( CacheStore<PersistenceKey, InetSerializable> entries ) throws IOException
    {
        this.entries = entries;
        // Every child becomes a placeholder whose name is the key, read through
        // PersistenceKey.create().
        for( PersistenceEntry entry : rootEntry.getChildren() )
        {
            String name = entry.getName();
            try
            {
                entries.putEntry( PersistenceKey.create( name ), new PersistedCacheEntry( rootEntry, name, entry.size() ) );
            }
            catch( Throwable t )
            {
                // A child that fails is logged and skipped, so the remaining entries still load.
                LogManager.getConfigLogger().error( t );
            }
        }
    }
}
