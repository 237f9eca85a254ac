package com.inet.cache.internal;

/**
 * The stored part of a cache entry: where and how a value was written to the storage.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public abstract class CacheEntry<K, V>
{
    /**
     * Load the value from the storage.
     *
     * @param key the entry of the key, its key is checked or reported on error
     * @return the value
     * @throws CacheLoadException if the value can not be loaded
     */
    public abstract V getValue( CacheKeyedEntry<K, V> key ) throws CacheLoadException;

    /**
     * The bytes the value takes in the storage.
     *
     * @return the size
     */
    abstract long getSize();

    /**
     * Free the stored value, it is not used anymore.
     */
    abstract void clear();
}
