package com.inet.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.annotation.Nonnull;

/**
 * A reader that decodes UTF-8 from an input stream. It takes the bytes one at a time and never reads a byte beyond the
 * last character it returns, except a byte that broke off a malformed sequence and is kept for the next read, so the
 * stream can hold other data after the text. Characters outside the BMP are returned
 * as surrogate pairs; a malformed or truncated sequence gives U+FFFD.
 */
public class UTF8StreamReader extends Reader
{
    private final InputStream in;

    /**
     * The low surrogate of a pair whose high surrogate was already returned, or 0.
     */
    private char              lowSurrogate;

    /**
     * A byte already taken from the stream that starts the next character, or -1.
     */
    private int               pendingByte = -1;

    /**
     * Create a reader.
     *
     * @param in the stream with the UTF-8 bytes
     */
    public UTF8StreamReader( @Nonnull InputStream in )
    {
        this.in = in;
    }

    /**
     * Read characters until the array part is full or the stream ends.
     *
     * @param cbuf the target
     * @param off the first index to fill
     * @param len the number of chars wanted
     * @return the number of chars read, or -1 if the stream ended before the first one
     * @throws IOException if the stream fails
     */
    @Override
    public int read( char[] cbuf, int off, int len ) throws IOException
    {
        int count = 0;
        while( count < len )
        {
            if( lowSurrogate != 0 )
            {
                cbuf[off + count++] = lowSurrogate;
                lowSurrogate = 0;
                continue;
            }
            int b = pendingByte >= 0 ? pendingByte : in.read();
            pendingByte = -1;
            if( b < 0 )
            {
                break;
            }
            int cp;
            if( b < 0x80 )
            {
                cp = b;
            }
            else if( b < 0xC0 || b >= 0xF8 )
            {
                cp = 0xFFFD;
            }
            else
            {
                int more = b < 0xE0 ? 1 : b < 0xF0 ? 2 : 3;
                cp = b & (0x3F >> more);
                for( int i = 0; i < more; i++ )
                {
                    int next = in.read();
                    if( next < 0 )
                    {
                        cp = 0xFFFD;
                        break;
                    }
                    if( (next & 0xC0) != 0x80 )
                    {
                        pendingByte = next;
                        cp = 0xFFFD;
                        break;
                    }
                    cp = (cp << 6) | (next & 0x3F);
                }
                if( cp > Character.MAX_CODE_POINT )
                {
                    cp = 0xFFFD;
                }
            }
            if( cp >= Character.MIN_SUPPLEMENTARY_CODE_POINT )
            {
                cbuf[off + count++] = Character.highSurrogate( cp );
                lowSurrogate = Character.lowSurrogate( cp );
            }
            else
            {
                cbuf[off + count++] = (char)cp;
            }
        }
        return count == 0 && len > 0 ? -1 : count;
    }

    /**
     * Close the underlying stream.
     *
     * @throws IOException if the stream fails
     */
    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
