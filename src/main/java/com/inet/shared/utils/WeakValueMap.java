package com.inet.shared.utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * This Map implementation holds WeakReferences of the values. This means that a
 * value must be strongly referenced somewhere else otherwise the entries of the
 * map are purged at any time.
 *
 * @param <K>
 *            key of the map
 * @param <V>
 *            value of the map
 */
public class WeakValueMap<K, V> extends AbstractMap<K, V> {

    private static class KeyedWeakReference<K, V> extends WeakReference<V> {

        /**
         * The key of the map entry that holds this reference.
         */
        private K key;

        private KeyedWeakReference( K key, V value, ReferenceQueue queue ) {
            super( value, queue );
            this.key = key;
        }

        private K getKey() {
            return key;
        }
    }
    /**
     * The queue that contains the weak references.
     */
    private final ReferenceQueue<KeyedWeakReference<K, V>> queue = new ReferenceQueue<>();

    /**
     * The wrapped map.
     */
    private final Map<K, KeyedWeakReference<K, V>>         map;

    /**
     * Cache the entry set
     */
    private Set<Map.Entry<K, V>>                           entrySetCache;

    /**
     * Creates a new instance with a given initial backing hash map.
     * 
     * @param map
     *            initial backing hash map, which must be empty
     * @throws IllegalArgumentException
     *             if the map is not empty
     */
    public WeakValueMap( Map map ) {
        this.map = map;
        if( map.size() > 0 ) {
            throw new IllegalArgumentException( "Initial map must be empty" );
        }
    }

    /**
     * Creates a new instance with a given initial backing hash map.
     * 
     * @param map
     *            supplier of the initial backing hash map, which must be empty
     * @throws IllegalArgumentException
     *             if the map is not empty
     */
    public WeakValueMap( Supplier<Map> map ) {
        this( map.get() );
    }

    /**
     * Create a {@link ConcurrentHashMap} as backing map
     */
    public WeakValueMap() {
        this( new ConcurrentHashMap() );
    }

    /**
     * removes all index entries that are outdated
     */
    @SuppressWarnings( "unchecked" )
    private void expungeStaleEntries() {
        KeyedWeakReference<K, V> next;
        while( ( next = (KeyedWeakReference<K, V>)queue.poll() ) != null ) {
            KeyedWeakReference<K, V> v = map.get( next.key );
            if( next == v ) {
                map.remove( next.key );
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.AbstractMap#entrySet()
     */
    @SuppressWarnings( "unchecked" )
    @Nonnull
    @Override
    public Set<java.util.Map.Entry<K, V>> entrySet() {
        Set<java.util.Map.Entry<K, V>> cache;
        if( entrySetCache == null ) {
            entrySetCache = cache = new EntrySet<>( (Set<java.util.Map.Entry<K, KeyedWeakReference<K, V>>>)map.entrySet() );
        } else {
            cache = entrySetCache;
        }
        return cache;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.AbstractMap#get(java.lang.Object)
     */
    @Override
    public V get( Object key ) {
        WeakReference<V> ref = map.get( key );
        if( ref != null ) {
            return ref.get();
        }
        return null;
    }

    /**
     * Get the entry for the given key. The entry holds a strong reference to the current value.
     * 
     * @param key the key
     * @return the Entry for the key or null if no value is mapped or the value was already collected
     */
    public Entry<K, V> getEntry( K key ) {
        KeyedWeakReference<K, V> keyRef = map.get( key );
        if( keyRef != null ) {
            final Object keyRefKey = keyRef.getKey();
            V value = keyRef.get();
            if( value == null ) {
                return null;
            }

            return new Entry<K, V>() {

                @SuppressWarnings( "unchecked" )
                @Override
                public K getKey() {
                    // the K is used but here is the keyRefKey, that is not typesafe generic for K but the value is K
                    return (K)keyRefKey;
                }

                @Override
                public V getValue() {
                    return value;
                }

                @Override
                public V setValue( V value ) {
                    return put( (K)keyRefKey, value );
                }
            };
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.AbstractMap#put(java.lang.Object, java.lang.Object)
     */
    @Override
    public V put( K key, V value ) {
        expungeStaleEntries();
        WeakReference<V> old = map.put( key, value == null ? null : new KeyedWeakReference<>( key, value, queue ) );
        return old != null ? old.get() : null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.AbstractMap#remove(java.lang.Object)
     */
    @Override
    public V remove( Object key ) {
        WeakReference<V> ref = map.remove( key );
        if( ref != null ) {
            return ref.get();
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.AbstractMap#size()
     */
    @Override
    public int size() {
        return map.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map#computeIfAbsent(java.lang.Object, java.util.function.Function)
     */
    @SuppressWarnings( "unchecked" )
    @Nonnull
    @Override
    public V computeIfAbsent( K key, @Nonnull Function<? super K, ? extends V> mappingFunction ) {
        expungeStaleEntries();
        Object[] result = new Object[1];
        map.compute( key, ( k, ref ) -> {
            V value = ref != null ? ref.get() : null;
            if( value != null ) {
                result[0] = value;
                return ref;
            }
            value = mappingFunction.apply( k );
            result[0] = value;
            return value == null ? null : new KeyedWeakReference<>( k, value, queue );
        } );
        return (V)result[0];
    }

    /**
     * Implements an EntrySet view that resolves the weak references of the backing map.
     *
     * 
     * @param <K>
     *            key of the map
     * @param <V>
     *            value of the map
     */
    private class EntrySet<K, V> extends AbstractSet<Map.Entry<K, V>> {

        /**
         * The entry set of the backing map.
         */
        private Set<Map.Entry<K, KeyedWeakReference<K, V>>> set;

        /**
         * Creates a new instance.
         * 
         * @param set
         *            the entry set of the backing map
         */
        EntrySet( Set<Map.Entry<K, KeyedWeakReference<K, V>>> set ) {
            this.set = set;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.util.Set#iterator()
         */
        @Nonnull
        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
            return new Iterator<Map.Entry<K, V>>() {

                /**
                 * internal iterator over the entries of the backing map
                 */
                private final Iterator<Map.Entry<K, KeyedWeakReference<K, V>>> iterator = set.iterator();

                /*
                 * (non-Javadoc)
                 * 
                 * @see java.util.Iterator#hasNext()
                 */
                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                /*
                 * (non-Javadoc)
                 * 
                 * @see java.util.Iterator#next()
                 */
                @Override
                public Map.Entry<K, V> next() {
                    final Map.Entry<K, KeyedWeakReference<K, V>> entry = iterator.next();

                    return new Map.Entry<K, V>() {

                        @Override
                        public K getKey() {
                            return entry.getKey();
                        }

                        @Override
                        public V getValue() {
                            KeyedWeakReference<K, V> entryValue = entry.getValue();
                            return entryValue != null ? entryValue.get() : null;
                        }

                        @Override
                        public V setValue( V value ) {
                            V old = getValue();
                            entry.setValue( value == null ? null : new KeyedWeakReference<>( entry.getKey(), value, queue ) );
                            return old;
                        }
                    };
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void remove() {
                    iterator.remove();
                }
            };
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.util.Set#size()
         */
        @Override
        public int size() {
            return set.size();
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.util.AbstractSet#remove(java.lang.Object)
         */
        @Override
        public boolean remove( Object obj ) {
            if( !( obj instanceof Map.Entry ) ) {
                return false;
            }
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>)obj;
            Object key = entry.getKey();
            WeakReference<?> ref = map.get( key );
            Object current = ref != null ? ref.get() : null;
            return ( ref != null || map.containsKey( key ) ) && Objects.equals( current, entry.getValue() ) && map.remove( key, ref );
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.util.AbstractSet#clear()
         */
        @Override
        public void clear() {
            set.clear();
        }
    }
}
