package com.inet.lib.json;

import java.io.Reader;

import javax.annotation.Nonnull;

/**
 * An unsynchronized Reader over a String that can step back and report or set its position.
 */
public class FastStringReader extends Reader
{

    @Nonnull
    private final String str;

    private final int    length;

    private int          index;

    /**
     * Create a reader over the given string.
     *
     * @param str the characters to read
     */
    public FastStringReader( @Nonnull String str )
    {
        this.str = str;
        this.length = str.length();
    }

    /**
     * Read the next character. At the end -1 is returned and the position still advances, so a following
     * {@link #back()} steps back over the end.
     *
     * @return the character or -1 at the end
     */
    @Override
    public int read()
    {
        int idx = index++;
        return idx < length ? str.charAt( idx ) : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( char[] cbuf, int off, int len )
    {
        if( len == 0 )
        {
            return 0;
        }
        if( index >= length )
        {
            return -1;
        }
        int count = Math.min( len, length - index );
        str.getChars( index, index + count, cbuf, off );
        index += count;
        return count;
    }

    /**
     * Step back by one character, so the last read character is read again.
     */
    public void back()
    {
        index--;
    }

    /**
     * The index of the next character to read.
     *
     * @return the position
     */
    public int getIndexPosition()
    {
        return index;
    }

    /**
     * Set the index of the next character to read.
     *
     * @param index the new position
     */
    public void setIndexPosition( int index )
    {
        this.index = index;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        // nothing to release
    }
}
