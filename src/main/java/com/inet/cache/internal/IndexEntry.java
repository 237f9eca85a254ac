package com.inet.cache.internal;

import com.inet.cache.InetSerializable;
import com.inet.cache.PersistenceKey;

/**
 * A value stored in an {@link IndexedDiskCache}: its position and length in the data file and the position of its
 * record in the index file.
 */
class IndexEntry extends CacheEntry<PersistenceKey, InetSerializable>
{
    private final IndexedDiskCache cache;

    private final long             position;

    private final long             length;

    private final int              indexPos;

    IndexEntry( IndexedDiskCache cache, long position, long length, int indexPos )
    {
        this.cache = cache;
        this.position = position;
        this.length = length;
        this.indexPos = indexPos;
    }

    /**
     * @return the position of the value in the data file
     */
    long getPosition()
    {
        return position;
    }

    @Override
    public InetSerializable getValue( CacheKeyedEntry<PersistenceKey, InetSerializable> key ) throws CacheLoadException
    {
        return cache.readEntry( key, position );
    }

    @Override
    long getSize()
    {
        return length;
    }

    @Override
    void clear()
    {
        cache.removeAt( indexPos );
    }
}
