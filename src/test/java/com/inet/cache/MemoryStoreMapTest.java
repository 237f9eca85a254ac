package com.inet.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

public class MemoryStoreMapTest
{
    /**
     * An entry that is not touched expires and reaches the listener; an entry touched by get stays, unless the map
     * was made so that get does not touch. Put returns the old value; the iterator removes.
     */
    @Test
    public void untouchedEntryExpires() throws Exception
    {
        List<String> expired = new CopyOnWriteArrayList<>();
        MemoryStoreMap<String, String> map = new MemoryStoreMap<>( 1, true );
        MemoryStoreMap<String, String> noTouch = new MemoryStoreMap<>( 1, false );
        map.addTimeoutListener( ( key, value ) -> expired.add( key + '=' + value ) );
        noTouch.addTimeoutListener( ( key, value ) -> expired.add( key + '=' + value ) );
        map.put( "idle", "1" );
        map.put( "used", "2" );
        noTouch.put( "read", "3" );

        long end = System.currentTimeMillis() + 5000;
        while( expired.size() < 2 && System.currentTimeMillis() < end )
        {
            map.get( "used" );
            noTouch.get( "read" );
            Thread.sleep( 100 );
        }
        assertTrue( expired.containsAll( List.of( "idle=1", "read=3" ) ), expired.toString() );
        assertFalse( map.containsKey( "idle" ) );

        assertEquals( "2", map.put( "used", "4" ) );
        Iterator<String> it = map.keySet().iterator();
        it.next();
        it.remove();
        assertTrue( map.isEmpty() );
    }

    /**
     * A valid persistence name is its own key value; any other string becomes a hash that is a valid name, so creating
     * a key from a key value gives the same key again.
     */
    @Test
    public void persistenceKeyIsValidChildName()
    {
        assertEquals( "report (1).data", PersistenceKey.create( "report (1).data" ).keyValue() );
        PersistenceKey hashed = PersistenceKey.create( "a/b?c" );
        assertTrue( hashed.keyValue().matches( "[0-9a-f]{64}" ), hashed.keyValue() );
        assertEquals( hashed, PersistenceKey.create( hashed.keyValue() ) );
        assertEquals( hashed, PersistenceKey.createFromDeserializedKey( hashed.keyValue() ) );
        assertFalse( PersistenceKey.create( ".." ).keyValue().equals( ".." ) );
    }
}
