package com.inet.cache;

import javax.annotation.Nonnull;

/**
 * Receives the entries of a {@link MemoryStoreMap} that were removed because of their timeout.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public interface CacheTimeoutListener<K, V>
{
    /**
     * Called after the entry was removed from the map because it was not touched for the timeout.
     *
     * @param key the key of the removed entry
     * @param value the value of the removed entry
     */
    void timeout( @Nonnull K key, @Nonnull V value );
}
