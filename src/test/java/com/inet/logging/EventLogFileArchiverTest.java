/*
 * Writes the archiver's header and then two event lines from PersistenceHelper.appendTo into
 * memory. It reads them back through getEvents(InputStream, int) and compares the cells. The
 * anonymous subclass stubs the file-based members with null or nothing, since only
 * writeNewFileHeader and stream parsing are used.
 */
package com.inet.logging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

import com.inet.id.GUID;
import com.inet.persistence.spi.PersistenceHelper;

public class EventLogFileArchiverTest
{
    /**
     * FileEventLogPersistence writes the header and then PersistenceHelper.appendTo lines; reading the file back must
     * give the cells again, also with quotes, commas and line breaks in them and without an account.
     */
    @Test
    public void readsBackWhatPersistenceHelperWrites() throws Exception
    {
        EventLogFileArchiver archiver = new EventLogFileArchiver()
        {
            @Override
            protected File getFile()
            {
                return null;
            }

            @Override
            public void close()
            {
            }

            @Override
            public Iterator<String[]> getEvents( int columnCount )
            {
                return null;
            }

            @Override
            public InputStream getContent( int columnCount )
            {
                return null;
            }
        };
        GUID id = new GUID();
        StringBuilder sb = new StringBuilder();
        // Quotes and a comma in the account name, a line break in the message, a null cell and the
        // number 404 all have to come back cell for cell. Time 0 gives 1970-01-01T00:00:00.000Z.
        PersistenceHelper.appendTo( sb, new EventLog.EventData( 0, new EventLog.Account( id, "A \"B\", C" ), "UserLogin", "line1\nline2", null, new Object[] { 404 } ) );
        sb.append( '\n' );
        // Time 1000 ms gives 00:00:01.000Z. The null account yields null for both id and name,
        // while the empty message stays "" and is not null.
        PersistenceHelper.appendTo( sb, new EventLog.EventData( 1000, null, "SessionDestroyed", "", null, null ) );
        sb.append( '\n' );
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        archiver.writeNewFileHeader( file );
        file.write( sb.toString().getBytes( StandardCharsets.UTF_8 ) );

        // Seven columns: time, account id, account name, event type, message, then two more cells.
        Iterator<String[]> rows = archiver.getEvents( new ByteArrayInputStream( file.toByteArray() ), 7 );
        assertArrayEquals( new String[] { "1970-01-01T00:00:00.000Z", id.toString(), "A \"B\", C", "UserLogin", "line1\nline2", null, "404" }, rows.next() );
        assertArrayEquals( new String[] { "1970-01-01T00:00:01.000Z", null, null, "SessionDestroyed", "", null, null }, rows.next() );
        // The trailing newline after the last line adds no empty row.
        assertFalse( rows.hasNext() );
    }
}
