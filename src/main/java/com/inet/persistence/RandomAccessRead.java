package com.inet.persistence;

import com.inet.persistence.file.FileRandomAccessRead;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Random access read abstraction of different sources
 */
public abstract class RandomAccessRead implements Closeable
{
    /**
     * @return the stream length
     * @throws IOException if the length can not be determined
     */
    public abstract long length() throws IOException;

    /**
     * Read data into a byte array, returns the number of bytes read or -1 if end of stream
     *
     * @param b byte array
     * @return bytes read or -1
     * @throws IOException if read fails
     */
    public int read( byte[] b ) throws IOException
    {
        // This may fill less than the whole array; use readCompletely for a full read.
        return read( b, 0, b.length );
    }

    /**
     * Read completely data into a byte array, returns the number of bytes read or -1 if end of stream
     *
     * @param b byte array
     * @return bytes read or -1
     * @throws IOException if read fails
     */
    public int readCompletely( byte[] b ) throws IOException
    {
        return readCompletely( b, 0, b.length );
    }

    /**
     * Read data into a byte array, returns the number of bytes read or -1 if end of stream
     *
     * @param b byte array
     * @param off offset in byte array
     * @param len number of bytes to read
     * @return bytes read or -1
     * @throws IOException if read fails
     */
    public abstract int read( byte[] b, int off, int len ) throws IOException;

    /**
     * Read completely data into a byte array, returns the number of bytes read or -1 if end of stream
     *
     * @param b byte array
     * @param off offset in byte array
     * @param len number of bytes to read
     * @return bytes read or -1
     * @throws IOException if read fails
     */
    public int readCompletely( byte[] b, int off, int len ) throws IOException
    {
        // Loops until len bytes are read or the end is hit. It returns -1 only when nothing was
        // read; a shorter count means the end was reached.
        int read = 0;

        while( read < len )
        {
            int bytesReaded = read( b, off + read, len - read);

            if( bytesReaded < 0 )
            {
                return read == 0 ? -1 : read;
            }

            read += bytesReaded;
        }
        return read;
    }

    /**
     * Reads a char which 2bytes in big-endian
     *
     * @return char
     * @throws IOException if read fails
     */
    public char readChar() throws IOException
    {
        int ch1 = read();
        int ch2 = read();
        // Each read gives 0..255 or -1, so the OR is negative only if a byte was missing.
        if( ( ch1 | ch2 ) < 0 )
        {
            throw new EOFException();
        }
        // Big-endian: bytes 0x12 then 0x34 give the char 0x1234.
        return (char)( ( ch1 << 8 ) + ( ch2 << 0 ) );
    }

    /**
     * Reads a single byte.
     *
     * @throws IOException if read fails
     * @return the byte or -1 if end of stream
     */
    public abstract int read() throws IOException;

    /**
     * Set the position in the source to read next data from
     *
     * @param position pointer in file
     * @throws IOException if read fails
     */
    public abstract void seek( long position ) throws IOException;

    /**
     * Creates a RandomAccessRead from the given byte array
     *
     * @param content bytes
     * @return RandomAccessRead created from byte array
     */
    public static RandomAccessRead wrap( byte[] content )
    {
        // The array is not copied, so later changes to it are visible to the reader.
        return new ByteArrayRandomAccessRead( content );
    }

    /**
     * Creates a RandomAccessRead from the given file
     *
     * @param file the file
     * @return RandomAccessRead created from file
     */
    public static RandomAccessRead wrap( File file )
    {
        try
        {
            return new FileRandomAccessRead( file );
        }
        catch( FileNotFoundException ex )
        {
            // A missing file throws IllegalArgumentException here, while
            // FileEntry.getRandomAccessRead returns null for it.
            throw new IllegalArgumentException( ex );
        }
    }

    private static class ByteArrayRandomAccessRead extends RandomAccessRead
    {

        private int position;

        private byte[] data;

        public ByteArrayRandomAccessRead( byte[] bytes )
        {
            data = bytes;
        }

        @Override
        public void close() throws IOException
        {
            //Nothing to close
        }

        @Override
        public long length() throws IOException
        {
            return data.length;
        }

        @Override
        public int read( byte[] b, int off, int len ) throws IOException
        {
            if( position >= data.length )
            {
                return -1;
            }

            // Clamp to what remains: with length 10, position 8 and len 5, only 2 bytes are
            // copied.
            len = Math.min( len, data.length - position );
            System.arraycopy( data, position, b, off, len );
            position += len;
            return len;
        }

        @Override
        public int read() throws IOException
        {
            if( position >= data.length )
            {
                return -1;
            }

            // The mask keeps bytes 0x80..0xFF as 128..255, so they never clash with -1.
            return data[position++] & 0xFF;
        }

        @Override
        public void seek( long pos ) throws IOException
        {
            // There is no bounds check; a position at or past the end makes the next reads return
            // -1.
            position = (int)pos;
        }

    }
}
