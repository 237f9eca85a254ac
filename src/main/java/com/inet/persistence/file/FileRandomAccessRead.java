package com.inet.persistence.file;

import com.inet.persistence.RandomAccessRead;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.annotation.Nonnull;

/**
 * A {@link RandomAccessRead} of a file.
 */
public class FileRandomAccessRead extends RandomAccessRead
{
    private final RandomAccessFile file;

    /**
     * Open the file for reading.
     *
     * @param file the file
     * @throws FileNotFoundException if the file does not exist or can not be read
     */
    public FileRandomAccessRead( @Nonnull File file ) throws FileNotFoundException
    {
        this.file = new RandomAccessFile( file, "r" );
    }

    @Override
    public long length() throws IOException
    {
        return file.length();
    }

    @Override
    public int read( byte[] b, int off, int len ) throws IOException
    {
        return file.read( b, off, len );
    }

    @Override
    public int read() throws IOException
    {
        return file.read();
    }

    @Override
    public void seek( long position ) throws IOException
    {
        file.seek( position );
    }

    @Override
    public void close() throws IOException
    {
        file.close();
    }
}
