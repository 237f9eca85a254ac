package com.inet.cache.internal;

import com.inet.cache.shutdown.ShutdownManager;
import com.inet.cache.shutdown.ShutdownFinalizer;

/**
 * A storage that cache values are swapped to. It is registered with the {@link ShutdownManager}, so its
 * {@link #onShutdown()} runs when the application ends.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
abstract class BaseCache<K, V> implements ShutdownFinalizer
{
    /**
     * Create the storage and register it for the shutdown.
     */
    BaseCache()
    {
        ShutdownManager.add( this );
    }

    /**
     * Close the files or connections of this storage.
     */
    abstract void finish();
}
