package com.inet.lib.io;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * A buffered output stream. Single bytes are collected in the buffer, so the underlying stream only receives array
 * writes.
 */
public class FastBufferedOutputStream extends BufferedOutputStream
{
    /**
     * Create a stream with the default buffer size.
     *
     * @param out the underlying stream
     */
    public FastBufferedOutputStream( @Nonnull OutputStream out )
    {
        super( out );
    }

    /**
     * Create a stream with the given buffer size.
     *
     * @param out the underlying stream
     * @param size the buffer size in bytes
     */
    public FastBufferedOutputStream( @Nonnull OutputStream out, int size )
    {
        super( out, size );
    }
}
