package com.inet.lib.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * A buffered input stream. {@link #available()} counts the buffered bytes plus those of the underlying stream, and
 * mark/reset is supported.
 */
public class FastBufferedInputStream extends BufferedInputStream
{
    /**
     * Create a stream with the default buffer size.
     *
     * @param in the underlying stream
     */
    public FastBufferedInputStream( @Nonnull InputStream in )
    {
        super( in );
    }

    /**
     * Create a stream with the given buffer size.
     *
     * @param in the underlying stream
     * @param size the buffer size in bytes
     */
    public FastBufferedInputStream( @Nonnull InputStream in, int size )
    {
        super( in, size );
    }
}
