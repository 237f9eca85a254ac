package com.inet.persistence;

import com.inet.lib.io.ChunkedInputStream;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.EventLog;
import com.inet.persistence.spi.PersistenceHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persistent storage for {@link EventLog} entries.
 */
public interface EventLogPersistence
{
    /**
     * Write an event to the persistence
     * @param event the event
     */
    void write( EventLog.EventData event );

    /**
     * Close the event persistence.
     */
    void close();

    /**
     * Delete the event persistence from the storage.
     */
    void delete();

    /**
     * Get all events in one grip.
     *
     * @param columnCount the count of columns of an event
     * @return the events
     * @see #getContent(int)
     */
    Iterator<String[]> getEvents( int columnCount );

    /**
     * Get the content of the event persistence.
     *
     * @param columnCount the count of columns of an event
     * @return the content
     * @see #getEvents(int)
     */
    default @Nullable InputStream getContent( int columnCount )
    {
        // The iterator is fetched once, when getContent is called, and then drained lazily as the
        // stream is read.
        Iterator<String[]> events = getEvents( columnCount );
        return new ChunkedInputStream( new byte[]{-17, -69, -65} ) // add BOM
        {
            @Nonnull
            private final StringBuilder buffer = new StringBuilder();

            @Override
            protected byte[] nextChunk()
            {
                if( events.hasNext() )
                {
                    String[] row = events.next();
                    // The builder is reused for every row, so it must be cleared first or the
                    // previous row would be sent again.
                    buffer.setLength( 0 );
                    for( int i = 0; i < row.length; i++ )
                    {
                        String cell = row[i];
                        // The first cell is written unquoted, and a null one appends "null". Later
                        // cells get a comma and are quoted only when non-empty, so an empty cell
                        // leaves just the comma.
                        if( i > 0 )
                        {
                            buffer.append( ',' );
                            if( !StringFunctions.isEmpty( cell ) )
                            {
                                PersistenceHelper.appendQuotedString( buffer, cell );
                            }
                        }
                        else
                        {
                            buffer.append( cell );
                        }
                    }
                    buffer.append( '\n' );
                    return buffer.toString().getBytes( StandardCharsets.UTF_8 );
                }
                // An exhausted iterator yields null instead of an empty chunk.
                return null;
            }
        };
    }
}
