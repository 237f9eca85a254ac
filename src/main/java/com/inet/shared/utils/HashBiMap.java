package com.inet.shared.utils;

import java.util.HashMap;

/**
 * Implements a very simple bimap, that allows to identify keys by values and vice versa.
 * 
 * A key of type KEY can be removed with method {@link #remove(Object)}.
 */
public class HashBiMap<K, V> extends HashMap<K, V> {

    private HashMap<V, K> reverseMap = new HashMap<V, K>();

    @Override
    public V put( K key, V value ) {
        V oldValue = super.put( key, value );
        reverseMap.remove( oldValue, key );
        reverseMap.put( value, key );
        return oldValue;
    }

    public K getKey( V value ) {
        return reverseMap.get( value );
    }

    @Override
    public V remove( Object key ) {
        V value = super.remove( key );
        reverseMap.remove( value );
        return value;
    }

    @Override
    public boolean containsValue( Object value ) {
        return reverseMap.containsKey( value );
    }

    @Override
    public void clear() {
        reverseMap.clear();
        super.clear();
    }
}
