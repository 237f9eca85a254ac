package com.inet.lib.io;

import java.io.ByteArrayOutputStream;

/**
 * An output stream that collects the written bytes in memory.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream
{
    /**
     * Create a stream with the default initial capacity.
     */
    public FastByteArrayOutputStream()
    {
        super();
    }

    /**
     * Create a stream with the given initial capacity.
     *
     * @param size the initial capacity in bytes
     */
    public FastByteArrayOutputStream( int size )
    {
        super( size );
    }
}
