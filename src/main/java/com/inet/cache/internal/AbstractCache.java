package com.inet.cache.internal;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A cache that keeps its values in memory and swaps them to a storage when the heap is low or at shutdown.
 * Implementations write the values to their storage.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public abstract class AbstractCache<K, V>
{
    private CacheStore<K, V> store;

    /**
     * Get the store, on the first call it is created and filled with the entries of the storage.
     *
     * @return the store
     */
    @Nonnull
    private synchronized CacheStore<K, V> getStore()
    {
        if( store == null )
        {
            CacheStore<K, V> newStore = new CacheStore<>( this );
            loadEntries( newStore );
            store = newStore;
        }
        return store;
    }

    /**
     * Put a value into the cache.
     *
     * @param key the key
     * @param value the value
     */
    public void put( @Nonnull K key, @Nonnull V value )
    {
        getStore().put( key, value );
    }

    /**
     * Get a value from memory or from the storage.
     *
     * @param key the key
     * @return the value or null
     * @throws CacheLoadException if the stored value can not be loaded
     */
    @Nullable
    public V get( @Nonnull K key ) throws CacheLoadException
    {
        return getStore().get( key );
    }

    /**
     * Remove a value from the cache and its storage.
     *
     * @param key the key
     */
    public void remove( @Nonnull K key )
    {
        getStore().remove( key );
    }

    /**
     * Close the cache and release its storage.
     */
    public void close()
    {
        release();
    }

    /**
     * Write a value to the storage.
     *
     * @param key the key
     * @param value the value
     * @return the entry that loads the value again, or null if the value is not stored
     * @throws Exception if writing fails
     */
    @Nullable
    abstract CacheEntry<K, V> create( K key, V value ) throws Exception;

    /**
     * Release the storage.
     */
    abstract void release();

    /**
     * Add the entries that are already in the storage. Nothing by default.
     *
     * @param storage the store to fill
     */
    void loadEntries( CacheStore<K, V> storage )
    {
        // nothing stored before
    }
}
