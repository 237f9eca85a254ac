/*
 * Acts as an HTTP response that throws its output away but keeps the status, header fields,
 * content type, character encoding and locale so they can be read back. All header fields live in
 * one map from name to value list, and every header write (set, date, int, Content-Length,
 * redirect Location) ends in addHeader. sendError and flushBuffer mark the response committed.
 * reset clears headers, status, type and encoding but leaves the committed flag and the locale as
 * they are. Each call to getOutputStream or getWriter hands out a new NopServletOutputStream.
 */
package com.inet.http.servlet;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A response that goes nowhere: status and header fields are kept so that they can be read back, the body and the
 * cookies are discarded. For calls that need a response while their output is not wanted.
 */
public class NopHttpServletResponse implements HttpServletResponse
{
    /**
     * The case-insensitive comparator makes "content-type" and "Content-Type" the same entry, and
     * getHeaderNames lists names in that order. A list is only created when a non-null value is
     * added, so no name maps to an empty list.
     */
    private final Map<String, List<String>> headers = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );

    /**
     * Starts at 200. setStatus, sendError and sendRedirect change it, and reset sets it back to
     * 200.
     */
    private int                             status  = SC_OK;

    private String                          contentType;

    private String                          characterEncoding;

    /**
     * Starts as the JVM default locale, and only setLocale changes it.
     */
    private Locale                          locale  = Locale.getDefault();

    /**
     * Set by sendError and flushBuffer. No method sets it back to false.
     */
    private boolean                         committed;

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCookie( Cookie cookie )
    {
        // discarded
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsHeader( String name )
    {
        // Matches the name ignoring case, because of the map's comparator.
        return headers.containsKey( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String encodeURL( String url )
    {
        return url;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String encodeRedirectURL( String url )
    {
        return url;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendError( int sc, String msg )
    {
        // The message is dropped and only the code is kept.
        sendError( sc );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendError( int sc )
    {
        status = sc;
        // The header fields are left as they are, so a Location set before this stays readable.
        committed = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendRedirect( String location )
    {
        // Location is set before the status, so afterwards getStatus gives 302 and
        // getHeader("Location") gives this location.
        setHeader( "Location", location );
        sendError( SC_FOUND );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDateHeader( String name, long date )
    {
        setHeader( name, formatDate( date ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addDateHeader( String name, long date )
    {
        addHeader( name, formatDate( date ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHeader( String name, @Nullable String value )
    {
        // Removing first replaces all earlier values of the name. With a null value the field is
        // simply gone, because addHeader skips nulls.
        headers.remove( name );
        addHeader( name, value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addHeader( String name, @Nullable String value )
    {
        if( value != null )
        {
            // The new value is appended after any earlier ones, so getHeaders returns them in the
            // order they were added.
            headers.computeIfAbsent( name, n -> new ArrayList<>() ).add( value );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setIntHeader( String name, int value )
    {
        setHeader( name, Integer.toString( value ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addIntHeader( String name, int value )
    {
        addHeader( name, Integer.toString( value ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStatus( int sc )
    {
        status = sc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStatus()
    {
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable String getHeader( String name )
    {
        List<String> values = headers.get( name );
        // A stored list holds at least one value, so this returns the first value added for the
        // name.
        return values == null ? null : values.get( 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Collection<String> getHeaders( String name )
    {
        // A copy, so changes the caller makes do not reach the stored values.
        return new ArrayList<>( headers.getOrDefault( name, List.of() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Collection<String> getHeaderNames()
    {
        return new ArrayList<>( headers.keySet() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCharacterEncoding()
    {
        // Falls back to ISO-8859-1 until setCharacterEncoding is called, and again after reset.
        return characterEncoding != null ? characterEncoding : StandardCharsets.ISO_8859_1.name();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContentType()
    {
        return contentType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull ServletOutputStream getOutputStream()
    {
        return new NopServletOutputStream();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull PrintWriter getWriter()
    {
        // Always encodes as UTF-8, whatever setCharacterEncoding was given.
        return new PrintWriter( new OutputStreamWriter( new NopServletOutputStream(), StandardCharsets.UTF_8 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCharacterEncoding( String charset )
    {
        characterEncoding = charset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentLength( int len )
    {
        // Widened to long and stored as a header, so setContentLength(512) makes
        // getHeader("Content-Length") return "512".
        setContentLengthLong( len );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentLengthLong( long len )
    {
        setHeader( "Content-Length", Long.toString( len ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentType( String type )
    {
        contentType = type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBufferSize( int size )
    {
        // there is no buffer
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBufferSize()
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flushBuffer()
    {
        // Marks the response committed even though nothing is buffered.
        committed = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetBuffer()
    {
        // there is no buffer
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCommitted()
    {
        return committed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // Neither committed nor locale is touched here.
        headers.clear();
        status = SC_OK;
        contentType = null;
        characterEncoding = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocale( Locale loc )
    {
        locale = loc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale getLocale()
    {
        return locale;
    }

    /**
     * Format a date for a header field, for example "Tue, 3 Jun 2008 11:05:30 GMT".
     *
     * @param date the milliseconds since 1970
     * @return the text
     */
    private static @Nonnull String formatDate( long date )
    {
        // Formats in UTC using the RFC 1123 form, so 0 becomes "Thu, 1 Jan 1970 00:00:00 GMT".
        return DateTimeFormatter.RFC_1123_DATE_TIME.format( Instant.ofEpochMilli( date ).atZone( ZoneOffset.UTC ) );
    }
}
