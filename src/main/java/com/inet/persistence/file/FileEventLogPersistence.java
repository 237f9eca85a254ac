/*
 * Appends event records, one per line, to a log file, and lets the inherited archiver decide when
 * the file has grown too large. The writer is opened on the first write and then kept open. Each
 * write formats one record into the shared buffer, appends it, flushes it and then runs the
 * archive check. While the server is shutting down or in maintenance, records go to a temporary
 * in-memory stream and the file is not opened. Reads open their own fresh streams on the same
 * file.
 */
package com.inet.persistence.file;

import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.logging.EventLog;
import com.inet.logging.EventLogFileArchiver;
import com.inet.logging.LogManager;
import com.inet.persistence.EventLogPersistence;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.spi.PersistenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;

import javax.annotation.Nullable;

/**
 * A {@link EventLogPersistence} that write the log in the
 * {@link com.inet.persistence.Persistence#getEventLogPersistence(String)} folder.
 */
class FileEventLogPersistence extends EventLogFileArchiver implements EventLogPersistence
{
    private final File             file;

    /**
     * Kept open between writes. close sets it to null, so the next write reopens the file in
     * append mode.
     */
    private UTF8StreamWriter writer;

    /**
     * Reused by every write and cleared at its start, so no new builder is allocated for each
     * record.
     */
    private final StringBuilder buffer = new StringBuilder();

    FileEventLogPersistence( File file )
    {
        this.file = file;
    }

    @Override
    protected File getFile()
    {
        return file;
    }

    @Override
    protected int getMaxLogSize()
    {
        // Uses a tenth of the base limit, but at least 1. For example, a base of 5 gives 5 / 10 =
        // 0, which is raised to 1.
        return Math.max( 1, super.getMaxLogSize() / 10 );
    }

    @Override
    public void close()
    {
        // The field is cleared before closing, so the next write opens a fresh writer even if
        // close fails.
        UTF8StreamWriter oldWriter = writer;
        writer = null;
        try
        {
            if( oldWriter != null )
            {
                oldWriter.close();
            }
        }
        catch( Exception e )
        {
            LogManager.getConfigLogger().error( e );
        }
    }

    @Override
    public void delete()
    {
        // The open stream is released before the file is removed. The result of delete is ignored.
        close();
        getFile().delete();
    }

    @Override
    public void write( @Nullable EventLog.EventData data )
    {
        try
        {
            buffer.setLength( 0 );
            PersistenceHelper.appendTo( buffer, data );
            buffer.append( '\n' );
            UTF8StreamWriter out = openWriter();
            out.append( buffer );
            out.flush();
            // Runs after the flush, so the size check includes the record just written.
            archivIfNeeded();
        }
        catch( Throwable th )
        {
            // Every failure, including Errors, is logged and swallowed, so writing an event never
            // throws to the caller.
            LogManager.getConfigLogger().error( th );
        }
    }

    private UTF8StreamWriter openWriter() throws IOException
    {
        if( writer == null )
        {
            // during shutdown or maintenance the events are written to memory only
            switch (MaintenanceMode.getState()) {
                case SHUTDOWN:
                case IN_PROGRESS:
                    // This writer is not stored in the field. Each write in these states gets a
                    // new one and its data is discarded, and the first write after the state
                    // changes opens the file.
                    return new UTF8StreamWriter(new FastByteArrayOutputStream());
                default:
                    break;
            }
            File persFile = getFile();
            persFile.getParentFile().mkdirs();
            FileOutputStream os = new FileOutputStream( persFile, true );
            // The check runs after opening in append mode, which creates the file. A new or empty
            // file therefore gets its header before any record, written straight to the raw
            // stream.
            if( persFile.length() == 0 )
            {
                writeNewFileHeader( os );
            }
            writer = new UTF8StreamWriter( new FastBufferedOutputStream( os ) );
        }
        return writer;
    }

    @Override
    public Iterator<String[]> getEvents( int columnCount )
    {
        try
        {
            return getEvents( new FileInputStream( file ), columnCount );
        }
        catch( FileNotFoundException e )
        {
            // A missing file is only logged at debug level and leads to the empty iterator below.
            LogManager.getLogger( "Statistics" ).debug( e );
        }
        return Collections.emptyIterator();
    }

    @Override
    public InputStream getContent( int columnCount )
    {
        try
        {
            return new FileInputStream( file );
        }
        catch( IOException e )
        {
            // Returns null instead of throwing when the file cannot be opened, for example before
            // the first write.
            return null;
        }
    }

}
