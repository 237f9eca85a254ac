package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamReader;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.Reader;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads the encoded JSON form that {@link EncodedWriter} writes. Data that does not start with the marker byte is read
 * as plain UTF-8 text, the old decoding.
 */
public class EncodedReader extends Reader
{

    @Nonnull
    private final InputStream  in;

    /** the decoder of plain UTF-8 data, null for the encoded form */
    @Nullable
    private final Reader       utf8;

    private final byte[]       buffer = new byte[8192];

    private int                pos;

    private int                limit;

    /**
     * Create a reader. The first byte is read here to find the form of the data.
     *
     * @param in the data
     * @throws IOException if reading fails
     */
    public EncodedReader( @Nonnull InputStream in ) throws IOException
    {
        int first = in.read();
        if( first == EncodedWriter.MARKER )
        {
            this.in = in;
            this.utf8 = null;
        }
        else
        {
            PushbackInputStream pushback = new PushbackInputStream( in, 1 );
            if( first >= 0 )
            {
                pushback.unread( first );
            }
            this.in = pushback;
            this.utf8 = new UTF8StreamReader( pushback );
        }
    }

    /**
     * Whether the data is plain UTF-8 text and not the encoded form.
     *
     * @return true for plain UTF-8 text
     */
    public boolean isOldDecoding()
    {
        return utf8 != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( char @Nonnull [] cbuf, int off, int len ) throws IOException
    {
        Reader utf8 = this.utf8;
        if( utf8 != null )
        {
            return utf8.read( cbuf, off, len );
        }
        if( len == 0 )
        {
            return 0;
        }
        int count = 0;
        while( count < len )
        {
            if( pos == limit && count > 0 )
            {
                // return what is decoded instead of waiting for more data
                break;
            }
            int b = nextByte();
            if( b < 0 )
            {
                break;
            }
            int c;
            if( b < 0x80 )
            {
                c = b;
            }
            else if( (b & 0xE0) == 0xC0 )
            {
                c = ((b & 0x1F) << 6) | continuation();
            }
            else if( (b & 0xF0) == 0xE0 )
            {
                c = ((b & 0x0F) << 12) | (continuation() << 6);
                c |= continuation();
            }
            else
            {
                throw new CharConversionException( "Invalid byte in encoded data: " + b );
            }
            cbuf[off + count++] = (char)c;
        }
        return count == 0 ? -1 : count;
    }

    /**
     * Read a continuation byte of a char.
     *
     * @return the low six bits
     * @throws IOException if reading fails or the byte is no continuation byte
     */
    private int continuation() throws IOException
    {
        int b = nextByte();
        if( (b & 0xC0) != 0x80 )
        {
            throw new CharConversionException( "Invalid or missing continuation byte in encoded data: " + b );
        }
        return b & 0x3F;
    }

    /**
     * Get the next byte from the buffer, refilled from the stream when it is empty.
     *
     * @return the byte or -1
     * @throws IOException if reading fails
     */
    private int nextByte() throws IOException
    {
        if( pos == limit )
        {
            int n = in.read( buffer );
            if( n <= 0 )
            {
                return -1;
            }
            pos = 0;
            limit = n;
        }
        return buffer[pos++] & 0xFF;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
