/*
 * Writes serialized key and value pairs into a private temp file and reads them back by offset.
 * write appends under the LockedFileOutputStream lock and returns a TempFileEntry holding the
 * start offset and byte count. Entries later call read through the TempFileCacheHolder, which
 * seeks the shared RandomAccessFile while holding its monitor. onShutdown closes the stream, drops
 * the file lock and deletes the file.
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

class TempFileCache<K, V> extends BaseCache<K, V>
{

    private File tempFile;

    private RandomAccessFile tempAccess;

    private FileLock fileLock;

    private LockedFileOutputStream tempStream;

    /**
     * Passed to each entry in place of this cache; finish clears it.
     */
    private TempFileCacheHolder<K, V> holder;

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    TempFileCache( File dirReserved ) throws IllegalStateException // the caller must check if the path is valid
    {
        super();
        holder = new TempFileCacheHolder<>( this );
        dirReserved.mkdirs();
        try
        {
            tempFile = File.createTempFile( "inet", ".data", dirReserved );
            tempStream = new LockedFileOutputStream( tempFile );
            tempAccess = new RandomAccessFile( tempFile, "rw" );
            // Shared lock on a zero-length region near Long.MAX_VALUE, past any data; it is held
            // until onShutdown releases it.
            fileLock = tempAccess.getChannel().lock( Long.MAX_VALUE - 1, 0, true );
        }
        catch( IOException ex )
        {
            MemoryObserver.LOGGER.fatal( ex );
            throw new IllegalStateException( ex );
        }
    }

    long getFileSize()
    {
        return tempFile.length();
    }

    public CacheEntry<K, V> write( Object key, Object value ) throws IOException
    {
        long pos;
        long length;
        try
        {
            ObjectStreams.CacheObjectOutputStream oos =
                    new ObjectStreams.CacheObjectOutputStream( new FastBufferedOutputStream( tempStream, 64 * 1024 ) );
            oos.writeObject( key );
            oos.writeObject( value );

            // IMPORTANT use flush and not close! close will also close the tempStream
            oos.flush();

            // The file length after the flush marks where the record ends; with the start offset
            // from the lock this gives the record length, e.g. a start of 1000 and an end of 1300
            // give 300 bytes.
            length = tempFile.length();
        }
        catch( Throwable ex )
        {
            MemoryObserver.LOGGER.error( "Failed to save harddisk cache value of key: " + key );
            throw ex;
        }
        finally
        {
            // Releases the append lock in every case and returns the file length taken when this
            // thread's first write acquired it, which is where the record starts.
            pos = tempStream.unlockAndGetLength();
        }
        return new TempFileEntry<>( holder, pos, (int)( length - pos ) );
    }

    /**
     * Resolve the value
     * 
     * @param key the entry of the key
     * @param pos position inside the data stream
     * @return the loaded data
     * @throws CacheLoadException on error
     */
    @SuppressWarnings( "unchecked" )
    V read( CacheKeyedEntry<K, V> key, long pos ) throws CacheLoadException
    {
        Object tempKey;
        Object value;
        ObjectStreams.CacheObjectInputStream oip = null;
        try
        {
            // Seek and read share one file pointer, so concurrent reads must not interleave; the
            // FileInputStream reads from the position just sought.
            synchronized( tempAccess )
            {
                tempAccess.seek( pos );
                FileInputStream fileIn = new FileInputStream( tempAccess.getFD() );
                oip = new ObjectStreams.CacheObjectInputStream( new FastBufferedInputStream( fileIn ) );
                tempKey = oip.readObject();
                value = oip.readObject();
            }
        }
        catch( Exception ex )
        {
            Object message = oip == null ? key.getKey() : key.getKey() + " on " + oip.lastResolvedClass();
            throw new CacheLoadException( message, ex );
        }
        // Catches an offset that points at another record; on a mismatch both keys are reported.
        if( key.getKey().equals( tempKey ) )
        {
            return (V)value;
        }
        throw new CacheLoadException( key.getKey(), tempKey );
    }

    @Override
    void finish()
    {
        if( tempStream != null )
        {
            try
            {
                tempStream.close();
            }
            catch( IOException ex )
            {
                // ignore
            }
            tempStream = null;
            holder = null;
        }
    }

    @Override
    public void onShutdown()
    {
        finish();

        if( tempFile != null )
        {
            try
            {
                // Errors while closing the channel or releasing the lock are ignored, so the file
                // is still deleted.
                fileLock.channel().close();
                fileLock.release();
            }
            catch( Exception ex )
            {
                // ignore
            }
            fileLock = null;
            tempFile.delete();
            tempFile = null;
            tempAccess = null;
        }
    }
}
