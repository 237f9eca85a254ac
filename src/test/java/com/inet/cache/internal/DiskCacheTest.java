package com.inet.cache.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.cache.InetSerializable;
import com.inet.cache.PersistenceKey;
import com.inet.cache.serializer.JsonSerializable;
import com.inet.cache.serializer.StringSerializable;

public class DiskCacheTest
{
    @TempDir
    File dir;

    /**
     * Values written with StringSerializer and JsonSerializer are read back, compact drops the removed and replaced
     * records and moves the rest, and the index brings them back after a restart.
     */
    @Test
    public void indexedDiskCacheKeepsValuesThroughCompactAndRestart() throws Exception
    {
        IndexedDiskCache disk = new IndexedDiskCache( dir, "test" );
        AbstractCache<PersistenceKey, InetSerializable> cache = over( disk );
        cache.put( PersistenceKey.create( "a" ), new StringSerializable( "alpha" ) );
        cache.put( PersistenceKey.create( "b" ), new JsonSerializable( List.of( "x", "y" ) ) );
        cache.put( PersistenceKey.create( "c" ), new StringSerializable( "gamma" ) );
        disk.compact(); // swaps all values to the file, nothing to move yet
        File data = new File( dir, "test.data" );
        long fullSize = data.length();

        cache.remove( PersistenceKey.create( "a" ) );
        cache.put( PersistenceKey.create( "c" ), new StringSerializable( "gamma2" ) );
        disk.compact();
        assertTrue( data.length() < fullSize, data.length() + " < " + fullSize );
        assertValues( cache );

        disk.onShutdown();
        assertValues( over( new IndexedDiskCache( dir, "test" ) ) );
    }

    /**
     * A TempFileCache writes the key with the value when the store swaps, and reads the value back at its position.
     */
    @Test
    public void tempFileCacheReadsValuesBack() throws Exception
    {
        TempFileCache<String, Object> temp = new TempFileCache<>( dir );
        CacheStore<String, Object> store = new CacheStore<>( new AbstractCache<String, Object>()
        {
            @Override
            CacheEntry<String, Object> create( String key, Object value ) throws Exception
            {
                return temp.write( key, value );
            }

            @Override
            void release()
            {
                temp.onShutdown();
            }
        } );
        HashMap<String, Integer> map = new HashMap<>();
        map.put( "one", 1 );
        store.put( "text", "value" );
        store.put( "map", map );
        store.memoryLow(); // swaps as on a full heap
        assertTrue( temp.getFileSize() > 0 );
        assertEquals( "value", store.get( "text" ) );
        assertEquals( map, store.get( "map" ) );
        temp.onShutdown();
    }

    private static void assertValues( AbstractCache<PersistenceKey, InetSerializable> cache )
    {
        assertNull( cache.get( PersistenceKey.create( "a" ) ) );
        assertEquals( List.of( "x", "y" ), ( (JsonSerializable)cache.get( PersistenceKey.create( "b" ) ) ).getValue() );
        assertEquals( "gamma2", ( (StringSerializable)cache.get( PersistenceKey.create( "c" ) ) ).getValue() );
    }

    /**
     * @param disk the storage
     * @return a cache that swaps its values to the storage, as the program's caches would
     */
    private static AbstractCache<PersistenceKey, InetSerializable> over( IndexedDiskCache disk )
    {
        return new AbstractCache<PersistenceKey, InetSerializable>()
        {
            @Override
            CacheEntry<PersistenceKey, InetSerializable> create( PersistenceKey key, InetSerializable value ) throws Exception
            {
                return disk.write( key, value );
            }

            @Override
            void release()
            {
                disk.onShutdown();
            }

            @Override
            void loadEntries( CacheStore<PersistenceKey, InetSerializable> storage )
            {
                try
                {
                    disk.loadIndex( storage );
                }
                catch( IOException ex )
                {
                    throw new UncheckedIOException( ex );
                }
            }
        };
    }
}
