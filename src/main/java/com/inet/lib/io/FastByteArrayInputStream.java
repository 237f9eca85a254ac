package com.inet.lib.io;

import java.io.ByteArrayInputStream;

import javax.annotation.Nonnull;

/**
 * An input stream that reads from a byte array without copying it.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream
{
    /**
     * Create a stream that reads the whole array.
     *
     * @param buf the data, not copied
     */
    public FastByteArrayInputStream( @Nonnull byte[] buf )
    {
        super( buf );
    }
}
