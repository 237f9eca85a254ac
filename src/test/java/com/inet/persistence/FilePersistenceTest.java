/*
 * Runs three separate scenarios against the shared persistence singleton: entry values and streams
 * under a test folder, preferences stored in the persistence, and a CSV event log. Each scenario
 * clears what it writes before it starts and removes it at the end, so data left by an earlier run
 * does not change the sets and counts it asserts. The second instance in the first scenario is
 * built from the file factory and must see the data written through the singleton.
 */
package com.inet.persistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.inet.logging.EventLog;
import com.inet.persistence.file.FilePersistenceFactory;
import com.inet.persistence.spi.PersistencePreferences;

public class FilePersistenceTest
{
    /**
     * Values and streams are set, read, listed, searched, moved and deleted; a second instance over the same folder
     * (a restart) reads them; a persistence: URL reads a value.
     */
    @Test
    public void valuesAndStreams() throws Exception
    {
        Persistence persistence = Persistence.getInstance();
        PersistenceEntry base = persistence.resolve( "filetest" );
        // Clearing first matters because getChildren and walk are compared with exact sets, which
        // leftover entries would break.
        base.deleteTree();
        base.resolve( "a" ).setString( "alpha" );
        base.resolve( "dir/b" ).setBytes( new byte[] { 1, 2, 3 } );
        base.resolve( "dir" ).setString( "dir value" ); // a value beside children
        // The try block closes the stream before the value is read back below.
        try( OutputStream out = base.resolve( "dir/c.txt" ).getOutputStream() )
        {
            out.write( "gamma".getBytes( StandardCharsets.UTF_8 ) );
        }
        base.resolve( "dir/d.txt" ).setInputStream( new ByteArrayInputStream( "delta".getBytes( StandardCharsets.UTF_8 ) ) );

        // "dir" now holds its own value and the children b, c.txt and d.txt, so this read shows
        // the value is kept next to the children.
        assertEquals( "dir value", base.resolve( "dir" ).getString() );
        assertArrayEquals( new byte[] { 1, 2, 3 }, base.resolve( "dir/b" ).getBytes() );
        try( InputStream in = base.resolve( "dir/c.txt" ).getInputStream() )
        {
            assertEquals( "gamma", new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }
        // Only direct children are listed: the nested b, c.txt and d.txt do not appear, and the
        // set ignores their order.
        assertEquals( Set.of( "a", "dir" ), base.getChildren().stream().map( PersistenceEntry::getName ).collect( Collectors.toSet() ) );
        // The glob matches by name at any depth below base, so "dir" and "dir/b" are left out;
        // paths come back absolute with a leading slash.
        assertEquals( Set.of( "/filetest/dir/c.txt", "/filetest/dir/d.txt" ), base.walk( "*.txt" ).map( PersistenceEntry::getPath ).collect( Collectors.toSet() ) );

        // moveTo takes an absolute path, while resolve above takes paths relative to base.
        base.resolve( "a" ).moveTo( "/filetest/moved" );
        assertFalse( base.resolve( "a" ).exists() );
        base.resolve( "dir/b" ).deleteValue();
        // After deleteValue the bytes read back as null, not as an empty array.
        assertNull( base.resolve( "dir/b" ).getBytes() );
        try( InputStream in = base.resolve( "moved" ).toURL().openStream() )
        {
            assertEquals( "alpha", new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }

        // A new instance holds no values in memory from the first one, so these reads must come
        // from storage.
        Persistence restarted = FilePersistenceFactory.createFilePersistenceFactory( null ).createInstance();
        assertEquals( "delta", restarted.resolve( "filetest/dir/d.txt" ).getString() );
        assertEquals( "alpha", restarted.resolve( "filetest/moved" ).getString() );
        base.deleteTree();
        // exists is false afterwards, so deleteTree removes the base entry itself and not only its
        // children.
        assertFalse( base.exists() );
    }

    /**
     * Preferences are written to the persistence and read from it again once the cached store is dropped.
     */
    @Test
    public void preferencesAreKept() throws Exception
    {
        Persistence persistence = Persistence.getInstance();
        Preferences prefs = new PersistencePreferences( persistence, true ).node( "preftest" );
        prefs.put( "color", "blue" );
        prefs.flush();
        prefs.sync(); // drops the cached store
        assertEquals( "blue", prefs.get( "color", null ) );
        assertTrue( persistence.resolve( "preferences/preftest" ).getString().contains( "blue" ) );
    }

    /**
     * The event log writes a CSV line per event and reads the cells back.
     */
    @Test
    public void eventLogWritesAndReadsCsv()
    {
        EventLogPersistence log = Persistence.getInstance().getEventLogPersistence( "testlog" );
        log.delete();
        log.write( new EventLog.EventData( 0, null, "Login", "say \"hi\", bye", null, new Object[] { 42 } ) );
        log.close();
        Iterator<String[]> events = log.getEvents( 7 );
        assertArrayEquals( new String[] { "1970-01-01T00:00:00.000Z", null, null, "Login", "say \"hi\", bye", null, "42" }, events.next() );
        assertFalse( events.hasNext() );
        log.delete();
    }
}
