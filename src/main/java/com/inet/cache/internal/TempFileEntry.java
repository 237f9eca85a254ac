package com.inet.cache.internal;

/**
 * A value stored in a {@link TempFileCache}. It holds the cache through its holder, so the temporary file lives as long
 * as its entries.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
class TempFileEntry<K, V> extends CacheEntry<K, V>
{
    private final TempFileCacheHolder<K, V> holder;

    private final long                      position;

    private final int                       length;

    TempFileEntry( TempFileCacheHolder<K, V> holder, long position, int length )
    {
        this.holder = holder;
        this.position = position;
        this.length = length;
    }

    @Override
    public V getValue( CacheKeyedEntry<K, V> key ) throws CacheLoadException
    {
        return holder.read( key, position );
    }

    @Override
    long getSize()
    {
        return length;
    }

    @Override
    void clear()
    {
        // the space in the temporary file is freed when the file is deleted
    }
}
