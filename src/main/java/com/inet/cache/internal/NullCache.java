package com.inet.cache.internal;

import javax.annotation.Nullable;

/**
 * A {@link Cache} implementation that never caches anything, (i.e. a no-op)
 * 
 * @param <K> the type of key.
 * @param <V> the type of value.
 */
public class NullCache<K, V> extends AbstractCache<K, V>
{

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    CacheEntry<K, V> create( K key, V value ) throws Exception
    {
        // Null means the value is never stored.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void release()
    {
        // do nothing, as this implementation never allocates any resources
    }

}
