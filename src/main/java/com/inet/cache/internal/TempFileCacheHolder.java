package com.inet.cache.internal;

import com.inet.cache.shutdown.ShutdownManager;

/**
 * Wrapper that gives TempFileEntry objects access to the TempFileCache. When it is finalized, the cache is shut down.
 */
class TempFileCacheHolder<K, V>
{
    private final TempFileCache<K, V> owner;

    TempFileCacheHolder( TempFileCache<K, V> owner )
    {
        super();
        this.owner = owner;
    }

    V read( CacheKeyedEntry<K, V> key, long pos )
    {
        return owner.read( key, pos );
    }

    @Override
    protected void finalize()
    {
        owner.onShutdown();
        ShutdownManager.remove( owner );
    }
}
