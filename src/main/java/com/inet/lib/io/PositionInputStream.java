package com.inet.lib.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * An input stream that counts the bytes read and skipped from the underlying stream.
 */
public class PositionInputStream extends FilterInputStream
{
    private long position;

    /**
     * Create a stream at position 0.
     *
     * @param in the underlying stream
     */
    public PositionInputStream( @Nonnull InputStream in )
    {
        super( in );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException
    {
        int b = in.read();
        if( b >= 0 )
        {
            position++;
        }
        return b;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( byte[] b, int off, int len ) throws IOException
    {
        int count = in.read( b, off, len );
        if( count > 0 )
        {
            position += count;
        }
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long skip( long n ) throws IOException
    {
        long count = in.skip( n );
        position += count;
        return count;
    }

    /**
     * The number of bytes read or skipped so far.
     *
     * @return the position in the underlying stream
     */
    public long getPosition()
    {
        return position;
    }
}
