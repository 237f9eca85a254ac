package com.inet.cache.internal;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The entry of a key in a {@link CacheStore}. It holds the value in memory until the value is swapped to the storage,
 * then the {@link CacheEntry} that loads it again. The fields are guarded by the lock of this object.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class CacheKeyedEntry<K, V>
{
    @Nonnull
    private final K key;

    @Nullable
    V value;

    @Nullable
    CacheEntry<K, V> stored;

    /**
     * Create an empty entry.
     *
     * @param key the key
     */
    CacheKeyedEntry( @Nonnull K key )
    {
        this.key = key;
    }

    /**
     * Get the key.
     *
     * @return the key
     */
    @Nonnull
    public K getKey()
    {
        return key;
    }
}
