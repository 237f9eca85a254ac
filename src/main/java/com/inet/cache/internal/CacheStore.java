package com.inet.cache.internal;

import com.inet.cache.MemoryListener;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The entries of an {@link AbstractCache}. Values are kept in memory until they are swapped: on low memory, on
 * {@link #swapAll()} and at shutdown. A swap writes the value with {@link AbstractCache#create(Object, Object)}; if that
 * gives no entry, the value is dropped.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
class CacheStore<K, V> implements MemoryListener
{
    private final AbstractCache<K, V>                         cache;

    private final ConcurrentHashMap<K, CacheKeyedEntry<K, V>> entries = new ConcurrentHashMap<>();

    private volatile boolean                                  enabled = true;

    /**
     * Create the store and let it swap its values when the heap is low.
     *
     * @param cache the cache that writes the values
     */
    CacheStore( @Nonnull AbstractCache<K, V> cache )
    {
        this.cache = cache;
        MemoryObserver.addListener( this );
    }

    /**
     * Keep a value in memory. A stored value of the key is cleared.
     *
     * @param key the key
     * @param value the value
     */
    void put( @Nonnull K key, @Nonnull V value )
    {
        CacheKeyedEntry<K, V> entry;
        CacheEntry<K, V> old = null;
        boolean detached;
        do
        {
            entry = entries.computeIfAbsent( key, CacheKeyedEntry::new );
            synchronized( entry )
            {
                // an entry that was removed from the map meanwhile is not used
                detached = entries.get( key ) != entry;
                if( detached )
                {
                    continue;
                }
                old = entry.stored;
                entry.stored = null;
                entry.value = value;
            }
        }
        while( detached );
        // cleared outside of the entry lock: the storage takes its own locks
        if( old != null )
        {
            old.clear();
        }
    }

    /**
     * Add an entry of a value in the storage, e.g. while loading the index of the storage. The entry that it replaces is
     * not cleared, because the storage may have moved it (compact). A value in memory is newer and stays.
     *
     * @param key the key
     * @param entry the stored entry
     */
    void putEntry( @Nonnull K key, @Nonnull CacheEntry<K, V> entry )
    {
        CacheKeyedEntry<K, V> keyed = entries.computeIfAbsent( key, CacheKeyedEntry::new );
        synchronized( keyed )
        {
            if( keyed.value == null )
            {
                keyed.stored = entry;
            }
        }
    }

    /**
     * Get a value from memory or load it from the storage.
     *
     * @param key the key
     * @return the value or null
     * @throws CacheLoadException if the stored value can not be loaded
     */
    @Nullable
    V get( @Nonnull K key ) throws CacheLoadException
    {
        CacheKeyedEntry<K, V> entry = entries.get( key );
        if( entry == null )
        {
            return null;
        }
        V value;
        CacheEntry<K, V> stored;
        synchronized( entry )
        {
            value = entry.value;
            stored = entry.stored;
        }
        if( value != null || stored == null )
        {
            return value;
        }
        return stored.getValue( entry );
    }

    /**
     * Remove a key and clear its stored value.
     *
     * @param key the key
     */
    void remove( @Nonnull K key )
    {
        CacheKeyedEntry<K, V> entry = entries.remove( key );
        if( entry != null )
        {
            CacheEntry<K, V> stored;
            synchronized( entry )
            {
                stored = entry.stored;
                entry.stored = null;
                entry.value = null;
            }
            if( stored != null )
            {
                stored.clear();
            }
        }
    }

    /**
     * @return the count of keys
     */
    int size()
    {
        return entries.size();
    }

    /**
     * Write all values that are in memory to the storage. Nothing is written after the store was disabled.
     *
     * @throws Exception if writing fails
     */
    void swapAll() throws Exception
    {
        for( CacheKeyedEntry<K, V> entry : entries.values() )
        {
            if( !enabled )
            {
                return;
            }
            V value;
            synchronized( entry )
            {
                value = entry.value;
            }
            if( value == null )
            {
                continue;
            }
            // written outside of the entry lock: the storage takes its own locks
            CacheEntry<K, V> written = cache.create( entry.getKey(), value );
            boolean replaced;
            synchronized( entry )
            {
                // a put meanwhile makes the written value outdated
                replaced = entry.value != value;
                if( !replaced )
                {
                    entry.value = null;
                    entry.stored = written;
                }
            }
            if( replaced )
            {
                if( written != null )
                {
                    written.clear();
                }
            }
            else if( written == null )
            {
                // the cache does not store it
                synchronized( entry )
                {
                    if( entry.value == null && entry.stored == null )
                    {
                        entries.remove( entry.getKey(), entry );
                    }
                }
            }
        }
    }

    /**
     * Enable or disable the swapping, e.g. when the storage is closed.
     *
     * @param enabled false to stop writing values
     */
    void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    @Override
    public void memoryLow()
    {
        try
        {
            swapAll();
        }
        catch( Exception ex )
        {
            MemoryObserver.LOGGER.error( ex );
        }
    }
}
