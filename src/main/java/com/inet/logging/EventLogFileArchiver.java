package com.inet.logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of an event log that is kept in a CSV file (UTF-8 with a byte order mark). A file that grows beyond
 * {@link #getMaxLogSize()} is moved aside with its time in the name, and a new file is started.
 */
public abstract class EventLogFileArchiver
{
    private static final byte[] BOM = { (byte)0xEF, (byte)0xBB, (byte)0xBF };

    /**
     * Get the file of the current log.
     *
     * @return the file
     */
    protected abstract File getFile();

    /**
     * Close the file of the current log, so the next event opens it again.
     */
    public abstract void close();

    /**
     * Get the events of the current log.
     *
     * @param columnCount the number of cells in every row
     * @return the rows
     */
    public abstract Iterator<String[]> getEvents( int columnCount );

    /**
     * Get the content of the current log as CSV.
     *
     * @param columnCount the number of columns
     * @return the content or null
     */
    public abstract InputStream getContent( int columnCount );

    /**
     * Get the size in megabytes at which the log file is archived.
     *
     * @return the size
     */
    protected int getMaxLogSize()
    {
        return 10;
    }

    /**
     * Write the start of a new, empty log file: the UTF-8 byte order mark.
     *
     * @param out the stream of the file
     * @throws IOException if writing fails
     */
    protected void writeNewFileHeader( @Nonnull OutputStream out ) throws IOException
    {
        out.write( BOM );
    }

    /**
     * Archive the log file if it has reached {@link #getMaxLogSize()}: close it and rename it to
     * <code>name-yyyyMMdd-HHmmss-SSS.ext</code> in the same folder.
     */
    protected void archivIfNeeded()
    {
        File file = getFile();
        if( file.length() < getMaxLogSize() * 1024L * 1024L )
        {
            return;
        }
        close();
        String name = file.getName();
        int dot = name.lastIndexOf( '.' );
        String base = dot > 0 ? name.substring( 0, dot ) : name;
        String ext = dot > 0 ? name.substring( dot ) : "";
        String time = new SimpleDateFormat( "yyyyMMdd-HHmmss-SSS" ).format( new Date() );
        File archive = new File( file.getParentFile(), base + '-' + time + ext );
        if( !file.renameTo( archive ) )
        {
            LogManager.getConfigLogger().error( "Could not archive the event log " + file + " to " + archive );
        }
    }

    /**
     * Read the events of a CSV stream and close it. A byte order mark at the start is skipped. Quoted cells may hold
     * commas, doubled quotes and line breaks; an empty unquoted cell gives null.
     *
     * @param in the stream
     * @param columnCount the number of cells in every row; shorter rows are filled with null, longer ones cut
     * @return the rows
     */
    protected @Nonnull Iterator<String[]> getEvents( @Nonnull InputStream in, int columnCount )
    {
        String text;
        try( InputStream input = in )
        {
            text = new String( input.readAllBytes(), StandardCharsets.UTF_8 );
        }
        catch( IOException e )
        {
            LogManager.getConfigLogger().error( e );
            text = "";
        }
        List<String[]> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false; // the current cell was quoted
        boolean inQuotes = false;
        int i = text.startsWith( "\uFEFF" ) ? 1 : 0;
        for( ; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            if( inQuotes )
            {
                if( c != '"' )
                {
                    cell.append( c );
                }
                else if( i + 1 < text.length() && text.charAt( i + 1 ) == '"' )
                {
                    cell.append( '"' );
                    i++;
                }
                else
                {
                    inQuotes = false;
                }
                continue;
            }
            switch( c )
            {
                case '"':
                    inQuotes = quoted = true;
                    break;
                case ',':
                    row.add( toCell( cell, quoted ) );
                    quoted = false;
                    break;
                case '\r':
                    break;
                case '\n':
                    addRow( rows, row, toCell( cell, quoted ), columnCount );
                    quoted = false;
                    break;
                default:
                    cell.append( c );
            }
        }
        addRow( rows, row, toCell( cell, quoted ), columnCount );
        return rows.iterator();
    }

    /**
     * Take the text of a cell and clear the buffer.
     *
     * @param cell the buffer
     * @param quoted whether the cell was quoted
     * @return the text, null for an empty unquoted cell
     */
    private static @Nullable String toCell( @Nonnull StringBuilder cell, boolean quoted )
    {
        String value = cell.length() == 0 && !quoted ? null : cell.toString();
        cell.setLength( 0 );
        return value;
    }

    /**
     * End a row and add it unless it is an empty line.
     *
     * @param rows the rows
     * @param row the cells of the row before the last; cleared
     * @param last the last cell
     * @param columnCount the number of cells in every row
     */
    private static void addRow( @Nonnull List<String[]> rows, @Nonnull List<String> row, @Nullable String last, int columnCount )
    {
        if( row.isEmpty() && last == null )
        {
            return;
        }
        row.add( last );
        String[] cells = Arrays.copyOf( row.toArray( new String[0] ), columnCount );
        rows.add( cells );
        row.clear();
    }
}
