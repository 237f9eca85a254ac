/*
 * Stores cache entries in one temporary file as serialized key and value pairs. writeEntry appends
 * a pair through the locking stream and returns a FilePositionExternalData holding the record's
 * start offset and the shared WriterCleaner. readEntry seeks the shared RandomAccessFile to that
 * offset, reads both objects back and checks the key. onShutdown closes the streams, releases the
 * file lock and deletes the file.
 */
package com.inet.cache.internal;

import com.inet.classloader.ObjectStreams;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastBufferedOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import javax.annotation.SuppressFBWarnings;

/**
 * A class to write temporary object to file.
 * It will be create a temp file which will be delete automatic an the end.
 */
class TempFileExternalDataWriter<K, V> extends ExternalDataWriter<K, V>
{
    private File file;

    private RandomAccessFile randomAccessFile;

    private FileLock fileLock;

    private LockingFileOutputStream lockingStream;

    private WriterCleaner<K, V> cleaner;

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
    TempFileExternalDataWriter( File directory )
        throws IllegalStateException
    {
        cleaner = new WriterCleaner<>( this );
        directory.mkdirs();
        try
        {
            // Gives a unique file name in the directory, with the prefix inet and the suffix
            // .data.
            file = File.createTempFile( "inet", ".data", directory );
            lockingStream = new LockingFileOutputStream( file );
            randomAccessFile = new RandomAccessFile( file, "rw" );
            // shared range lock at the end of the address space
            fileLock = randomAccessFile.getChannel().lock( Long.MAX_VALUE - 1, 0L, true );
        }
        catch( IOException exc )
        {
            MemoryObserver.LOGGER.fatal( exc );
            // Any failure to create or open the file is logged as fatal and surfaces as an
            // unchecked exception.
            throw new IllegalStateException( exc );
        }
    }

    long getLength()
    {
        return file.length();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExternalData<K, V> writeEntry( Object key, Object value )
        throws IOException
    {
        long position, length;
        try
        {
            // A new object stream for each entry, so every record starts at its own offset and
            // readEntry can read it with a fresh input stream.
            ObjectStreams.CacheObjectOutputStream out = new ObjectStreams.CacheObjectOutputStream( new FastBufferedOutputStream( lockingStream, 1024 * 64 ) );
            out.writeObject( key );
            out.writeObject( value );
            out.flush();
            long newNextPos = file.length();
            position = lockingStream.getLength();
            // position is the file length when the stream lock was taken and length is how much
            // the file grew; for example, 4096 before and 4400 after gives 4096 and 304.
            length = newNextPos - position;
        }
        catch( Throwable t )
        {
            // The key is logged and the original error is rethrown unchanged.
            MemoryObserver.LOGGER.error( "Failed to save harddisk cache value of key: " + key );
            throw t;
        }
        finally
        {
            // Always releases the stream lock, even on failure, and yields the same start offset
            // as getLength.
            position = lockingStream.releaseAndGetLength();
        }
        return new FilePositionExternalData<>( cleaner, position, (int)length );
    }

    V readEntry( ExternalDataMapEntry<K, V> ref, long pos )
        throws CacheLoadException
    {
        ObjectStreams.CacheObjectInputStream cacheIn = null;
        Object key, obj;
        try
        {
            // Seeking and reading share one file pointer, so readers are serialized on the
            // RandomAccessFile; the FileInputStream on the same descriptor reads from the offset
            // just sought.
            synchronized( randomAccessFile )
            {
                randomAccessFile.seek( pos );
                FileInputStream fileIn = new FileInputStream( randomAccessFile.getFD() );
                cacheIn = new ObjectStreams.CacheObjectInputStream( new FastBufferedInputStream( fileIn ) );
                key = cacheIn.readObject();
                obj = cacheIn.readObject();
            }
        }
        catch( Exception e )
        {
            // Names the last class resolved when the failure happened after the stream was
            // created.
            Object message = cacheIn == null ? ref.getKey() : ref.getKey() + " on " + cacheIn.lastResolvedClass();
            throw new CacheLoadException( message, e );
        }

        // The stored key must equal the requested key; otherwise a CacheLoadException carries both
        // keys.
        if( ref.getKey().equals( key ) )
        {
            return (V)obj;
        }
        throw new CacheLoadException( ref.getKey(), key );
    }

    @Override
    void closeFiles()
    {
        if( lockingStream != null )
        {
            try
            {
                lockingStream.close();
            }
            catch( IOException unused )
            {
            }
            // Only the output side is closed here; reads through randomAccessFile stay possible
            // until onShutdown.
            lockingStream = null;
            cleaner = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onShutdown()
    {
        closeFiles();
        // The null check makes a second call do nothing.
        if( file != null )
        {
            try
            {
                // Closing the lock's channel, which comes from randomAccessFile, also closes that
                // file before it is deleted.
                fileLock.channel().close();
                fileLock.release();
            }
            catch( Exception unused )
            {
            }
            fileLock = null;
            file.delete();
            file = null;
            randomAccessFile = null;
        }
    }

}
