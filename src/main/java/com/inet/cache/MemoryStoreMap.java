package com.inet.cache;

import com.inet.cache.internal.MemoryObserver;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A thread-safe map whose entries expire. An entry that was not touched for the timeout is removed and then handed to
 * the {@link CacheTimeoutListener}s. A put touches its entry; a get touches it too if the map was created so. Removing
 * an entry with {@link #remove(Object)}, {@link #clear()} or an iterator fires no listener. The expired entries are
 * swept every second by the memory observer thread. Keys and values must not be null.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class MemoryStoreMap<K, V> extends AbstractMap<K, V>
{
    private final ConcurrentHashMap<K, Holder<V>> map = new ConcurrentHashMap<>();

    private final CopyOnWriteArrayList<CacheTimeoutListener<K, V>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Held here strongly; the observer holds it weakly, so the sweeping ends with this map.
     */
    private final Runnable sweeper = this::removeExpired;

    private volatile long timeoutMillis;

    private volatile boolean touchOnGet;

    private Set<Map.Entry<K, V>> entrySet;

    /**
     * Create a map with a timeout of 60 seconds whose get touches the entries.
     */
    public MemoryStoreMap()
    {
        this( 60, true );
    }

    /**
     * Create a map.
     *
     * @param seconds the timeout in seconds
     * @param touchOnGet true, if a get touches the entry and so restarts its timeout; a put always does
     */
    public MemoryStoreMap( int seconds, boolean touchOnGet )
    {
        setTimeout( seconds, touchOnGet );
        MemoryObserver.addTask( sweeper );
    }

    /**
     * Change the timeout. It is valid for the current entries too.
     *
     * @param seconds the timeout in seconds
     * @param touchOnGet true, if a get touches the entry and so restarts its timeout; a put always does
     */
    public void setTimeout( int seconds, boolean touchOnGet )
    {
        this.timeoutMillis = seconds * 1000L;
        this.touchOnGet = touchOnGet;
    }

    /**
     * Add a listener that receives the entries removed by their timeout.
     *
     * @param listener the listener
     */
    public void addTimeoutListener( @Nonnull CacheTimeoutListener<K, V> listener )
    {
        listeners.add( listener );
    }

    /**
     * Remove the entries whose timeout has passed and hand them to the listeners.
     */
    private void removeExpired()
    {
        long oldest = System.currentTimeMillis() - timeoutMillis;
        for( Map.Entry<K, Holder<V>> entry : map.entrySet() )
        {
            Holder<V> holder = entry.getValue();
            // the conditional remove loses against a concurrent put of a new value
            if( holder.lastAccess < oldest && map.remove( entry.getKey(), holder ) )
            {
                for( CacheTimeoutListener<K, V> listener : listeners )
                {
                    try
                    {
                        listener.timeout( entry.getKey(), holder.value );
                    }
                    catch( Throwable th )
                    {
                        MemoryObserver.LOGGER.error( th );
                    }
                }
            }
        }
    }

    /**
     * Store a value and touch its entry. No listener is called for a replaced value.
     *
     * @param key the key
     * @param value the value
     * @return the replaced value or null
     */
    @Override
    @Nullable
    public V put( @Nonnull K key, @Nonnull V value )
    {
        Holder<V> old = map.put( key, new Holder<>( value ) );
        return old == null ? null : old.value;
    }

    @Override
    @Nullable
    public V get( @Nullable Object key )
    {
        Holder<V> holder = key == null ? null : map.get( key );
        if( holder == null )
        {
            return null;
        }
        if( touchOnGet )
        {
            holder.lastAccess = System.currentTimeMillis();
        }
        return holder.value;
    }

    @Override
    public boolean containsKey( @Nullable Object key )
    {
        return key != null && map.containsKey( key );
    }

    @Override
    @Nullable
    public V remove( @Nullable Object key )
    {
        Holder<V> old = key == null ? null : map.remove( key );
        return old == null ? null : old.value;
    }

    @Override
    public int size()
    {
        return map.size();
    }

    @Override
    public void clear()
    {
        map.clear();
    }

    @Override
    @Nonnull
    public Set<Map.Entry<K, V>> entrySet()
    {
        Set<Map.Entry<K, V>> set = entrySet;
        if( set == null )
        {
            entrySet = set = new AbstractSet<Map.Entry<K, V>>()
            {
                @Override
                public Iterator<Map.Entry<K, V>> iterator()
                {
                    Iterator<Map.Entry<K, Holder<V>>> it = map.entrySet().iterator();
                    return new Iterator<Map.Entry<K, V>>()
                    {
                        @Override
                        public boolean hasNext()
                        {
                            return it.hasNext();
                        }

                        @Override
                        public Map.Entry<K, V> next()
                        {
                            Map.Entry<K, Holder<V>> entry = it.next();
                            return new SimpleImmutableEntry<>( entry.getKey(), entry.getValue().value );
                        }

                        @Override
                        public void remove()
                        {
                            it.remove();
                        }
                    };
                }

                @Override
                public int size()
                {
                    return map.size();
                }
            };
        }
        return set;
    }

    /**
     * A value with the time of its last touch.
     *
     * @param <V> the value type
     */
    private static final class Holder<V>
    {
        private final V             value;

        private volatile long       lastAccess = System.currentTimeMillis();

        private Holder( V value )
        {
            this.value = value;
        }
    }
}
