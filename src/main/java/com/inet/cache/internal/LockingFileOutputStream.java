/*
 * Appends to a file under a reentrant lock that a thread takes on its first write and holds until
 * releaseAndGetLength, so several writes form one contiguous record. The file length at the moment
 * the lock was taken serves as that record's start offset.
 */
package com.inet.cache.internal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.locks.ReentrantLock;

class LockingFileOutputStream extends FilterOutputStream
{
    private final ReentrantLock lock = new ReentrantLock();

    private final File file;

    private long length;

    LockingFileOutputStream( File file )
        throws IOException
    {
        this( file, false );
    }

    LockingFileOutputStream( File file, boolean append )
        throws IOException
    {
        super( new FileOutputStream( file, append ) );
        this.file = file;
    }

    @Override
    public void write( int b )
        throws IOException
    {
        // Single-byte writes are rejected, so callers must send bytes through the array write.
        throw new IllegalStateException( "Not supported method call" );
    }

    @Override
    public void write( byte[] b, int off, int len )
        throws IOException
    {
        // A zero-length write still takes the lock; compact uses this to block other writers.
        if( !lock.isHeldByCurrentThread() )
        {
            try
            {
                lock.lockInterruptibly();
            }
            catch( InterruptedException e )
            {
                InterruptedIOException exc = new InterruptedIOException();
                exc.initCause( e );
                throw exc;
            }
            // Recorded only when the lock is newly taken: if the file held 2048 bytes then,
            // getLength returns 2048 for the whole record.
            length = file.length();
        }
        out.write( b, off, len );
    }

    long releaseAndGetLength()
    {
        long ret = length;
        // Can be called without holding the lock; it then returns the last recorded offset.
        if( lock.isHeldByCurrentThread() )
        {
            lock.unlock();
        }
        return ret;
    }

    long getLength()
    {
        return length;
    }

    void setPosition( long position )
        throws IOException
    {
        ( (FileOutputStream)out ).getChannel().position( position );
    }
}
