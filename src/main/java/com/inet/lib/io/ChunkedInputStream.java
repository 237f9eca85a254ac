package com.inet.lib.io;

import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An input stream whose data is produced chunk by chunk. Subclasses deliver the chunks after the first one from
 * {@link #nextChunk()}.
 */
public abstract class ChunkedInputStream extends InputStream
{
    /**
     * An empty byte array.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];

    private byte[]             chunk;

    private int                pos;

    /**
     * Create a stream that starts with the given chunk.
     *
     * @param firstChunk the first bytes of the stream
     */
    public ChunkedInputStream( @Nonnull byte[] firstChunk )
    {
        chunk = firstChunk;
    }

    /**
     * Produce the next chunk of data. Called when the previous chunk is read completely.
     *
     * @return the next bytes, or null at the end of the stream
     */
    @Nullable
    protected abstract byte[] nextChunk();

    /**
     * Make sure the current chunk has unread bytes.
     *
     * @return false at the end of the stream
     */
    private boolean fill()
    {
        while( chunk != null && pos >= chunk.length )
        {
            chunk = nextChunk();
            pos = 0;
        }
        return chunk != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read()
    {
        return fill() ? chunk[pos++] & 0xFF : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( byte[] b, int off, int len )
    {
        if( len == 0 )
        {
            return 0;
        }
        if( !fill() )
        {
            return -1;
        }
        int count = Math.min( len, chunk.length - pos );
        System.arraycopy( chunk, pos, b, off, count );
        pos += count;
        return count;
    }
}
