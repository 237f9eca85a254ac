package com.inet.lib.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.annotation.Nonnull;

/**
 * Writes characters in the encoded JSON form that {@link EncodedReader} reads: the marker byte {@link #MARKER}, which
 * never occurs in UTF-8, followed by every char (UTF-16 unit) in one to three bytes like UTF-8, so that any string,
 * also one with unpaired surrogates, is kept. The marker is written with the first output, flush or close. Bytes are
 * written through to the stream without buffering.
 */
public class EncodedWriter extends Writer
{

    /** the first byte of the encoded form */
    static final int             MARKER = 0xFE;

    @Nonnull
    private final OutputStream   out;

    private boolean              started;

    /**
     * Create a writer.
     *
     * @param out the stream that receives the encoded bytes
     */
    public EncodedWriter( @Nonnull OutputStream out )
    {
        this.out = out;
    }

    /**
     * Write the marker byte before the first output.
     *
     * @throws IOException if writing fails
     */
    private void start() throws IOException
    {
        if( !started )
        {
            started = true;
            out.write( MARKER );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( char @Nonnull [] cbuf, int off, int len ) throws IOException
    {
        start();
        byte[] bytes = new byte[len * 3];
        int count = 0;
        for( int i = off, end = off + len; i < end; i++ )
        {
            char c = cbuf[i];
            if( c < 0x80 )
            {
                bytes[count++] = (byte)c;
            }
            else if( c < 0x800 )
            {
                bytes[count++] = (byte)(0xC0 | (c >> 6));
                bytes[count++] = (byte)(0x80 | (c & 0x3F));
            }
            else
            {
                bytes[count++] = (byte)(0xE0 | (c >> 12));
                bytes[count++] = (byte)(0x80 | ((c >> 6) & 0x3F));
                bytes[count++] = (byte)(0x80 | (c & 0x3F));
            }
        }
        out.write( bytes, 0, count );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException
    {
        start();
        out.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException
    {
        start();
        out.close();
    }
}
