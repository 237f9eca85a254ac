package com.inet.cache.internal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * {@link FileOutputStream} with a lock. The first write of a thread acquires the lock and saves the file length at that time.
 */
class LockedFileOutputStream extends FilterOutputStream
{

    private final File file;

    private final ReentrantLock lock = new ReentrantLock();

    private long length;

    LockedFileOutputStream( File file ) throws IOException
    {
        this( file, false );
    }

    LockedFileOutputStream( File file, boolean append ) throws IOException
    {
        super( new FileOutputStream( file, append ) );
        this.file = file;
    }

    /**
     * Single-byte writes are rejected, so callers must write through a buffered stream.
     */
    @Override
    public void write( int b ) throws IOException
    {
        throw new IllegalStateException( "Not supported method call" );
    }

    @Override
    public void write( byte b[], int off, int len ) throws IOException
    {
        // Only the first write of a thread takes the lock and records the length. Further writes
        // of the holder keep the first length.
        if( !lock.isHeldByCurrentThread() )
        {
            try
            {
                // Waiting can be interrupted. The interrupt is reported as InterruptedIOException
                // with the original cause.
                lock.lockInterruptibly();
            }
            catch( InterruptedException ex )
            {
                InterruptedIOException e = new InterruptedIOException();
                e.initCause( ex );
                throw e;
            }
            // Recorded after locking, so no other thread is appending. This is the start of the
            // caller's record.
            length = file.length();
        }
        out.write( b, off, len );
    }

    /**
     * Release the lock if the current thread holds it.
     * 
     * @return the file length saved when the lock was acquired.
     */
    long unlockAndGetLength()
    {
        long len = length;
        // Calling without holding the lock does nothing but return the last recorded length.
        if( lock.isHeldByCurrentThread() )
        {
            lock.unlock();
        }
        return len;
    }

    /**
     * @return the file length saved when the lock was acquired.
     */
    long getLength()
    {
        return length;
    }

    /**
     * Set the file position for resetting
     *
     * @param pos the new position
     * @throws IOException IOException
     */
    void seek( long pos ) throws IOException
    {
        ( (FileOutputStream)out ).getChannel().position( pos );
    }

}
