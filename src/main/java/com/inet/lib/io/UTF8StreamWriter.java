package com.inet.lib.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.annotation.Nonnull;

/**
 * A writer that encodes characters as UTF-8 into an output stream. Every write call passes its bytes on to the stream
 * at once, so nothing waits for a {@link #flush()}; only the high half of a surrogate pair is held until its low half
 * arrives.
 */
public class UTF8StreamWriter extends Writer
{
    private final OutputStream out;

    private final byte[]       bytes = new byte[4096];

    /**
     * A high surrogate whose low surrogate has not been written yet, or 0.
     */
    private char               highSurrogate;

    /**
     * Create a writer.
     *
     * @param out the stream that receives the UTF-8 bytes
     */
    public UTF8StreamWriter( @Nonnull OutputStream out )
    {
        this.out = out;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( char[] cbuf, int off, int len ) throws IOException
    {
        synchronized( lock )
        {
            int count = 0;
            for( int i = off; i < off + len; i++ )
            {
                if( count > bytes.length - 4 )
                {
                    out.write( bytes, 0, count );
                    count = 0;
                }
                char c = cbuf[i];
                if( highSurrogate != 0 )
                {
                    char high = highSurrogate;
                    highSurrogate = 0;
                    if( Character.isLowSurrogate( c ) )
                    {
                        int cp = Character.toCodePoint( high, c );
                        bytes[count++] = (byte)(0xF0 | (cp >> 18));
                        bytes[count++] = (byte)(0x80 | ((cp >> 12) & 0x3F));
                        bytes[count++] = (byte)(0x80 | ((cp >> 6) & 0x3F));
                        bytes[count++] = (byte)(0x80 | (cp & 0x3F));
                        continue;
                    }
                    // an unpaired surrogate is written as '?', as String.getBytes does
                    bytes[count++] = '?';
                }
                if( c < 0x80 )
                {
                    bytes[count++] = (byte)c;
                }
                else if( c < 0x800 )
                {
                    bytes[count++] = (byte)(0xC0 | (c >> 6));
                    bytes[count++] = (byte)(0x80 | (c & 0x3F));
                }
                else if( Character.isHighSurrogate( c ) )
                {
                    highSurrogate = c;
                }
                else if( Character.isLowSurrogate( c ) )
                {
                    bytes[count++] = '?';
                }
                else
                {
                    bytes[count++] = (byte)(0xE0 | (c >> 12));
                    bytes[count++] = (byte)(0x80 | ((c >> 6) & 0x3F));
                    bytes[count++] = (byte)(0x80 | (c & 0x3F));
                }
            }
            if( count > 0 )
            {
                out.write( bytes, 0, count );
            }
        }
    }

    /**
     * Flush the underlying stream.
     *
     * @throws IOException if the stream fails
     */
    @Override
    public void flush() throws IOException
    {
        out.flush();
    }

    /**
     * Close the underlying stream. A pending unpaired high surrogate is written as '?' first.
     *
     * @throws IOException if the stream fails
     */
    @Override
    public void close() throws IOException
    {
        synchronized( lock )
        {
            if( highSurrogate != 0 )
            {
                highSurrogate = 0;
                out.write( '?' );
            }
        }
        out.close();
    }
}
