/*
 * Keeps persistent cache values in a data file and an index file. A data record is a one-byte name
 * length, the serializer class name and the serializer's output. An index record is the data
 * offset and length as longs, plus the key. open loads the valid index records into the
 * ExternalDataMap and opens the files, so it must run before writeEntry, which appends to both
 * files. readEntry reads a record back by offset. invalidateIndexEntry marks index records as
 * removed, and compact moves later data over the gaps while reloadedEntries redirects concurrent
 * reads. onShutdown closes the files and deletes them if the map was empty.
 */
package com.inet.cache.internal;

import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.classloader.LoaderUtils;
import com.inet.error.ErrorCode;
import com.inet.lib.io.ChunkedInputStream;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.io.PositionInputStream;
import com.inet.thread.ThreadUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.SuppressFBWarnings;

class FilePersistenceWriter extends ExternalDataWriter<PersistenceKey, InetSerializable>
{
    /**
     * Shared by every writer instance; maps a serializer class name to its loaded class, and is
     * filled the first time each name is read.
     */
    private static final ConcurrentMap<String, Class<?>> classCache = new ConcurrentHashMap<>();

    private FileOutputStream indexOutputStream;

    private File dataFile;

    private File indexFile;

    private RandomAccessFile indexAccessFile;

    private LockingFileOutputStream dataStream;

    private ExternalDataMap<PersistenceKey, InetSerializable> dataMap;

    /** Entries relocated by a running compaction; null if no compaction is running */
    private volatile Map<PersistenceKey, FilePersistenceExternalData> reloadedEntries;

    /**
     * Only builds the two file paths; no file is opened or created until open is called.
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "No user input is used" )
    FilePersistenceWriter( File directory, String name )
    {
        dataFile = new File( directory, name + ".data" );
        indexFile = new File( directory, name + ".index" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExternalData<PersistenceKey, InetSerializable> writeEntry( PersistenceKey key, InetSerializable obj )
        throws IOException
    {
        InetSerializer inetSerializer = obj.getSerializer();
        byte[] signature = inetSerializer.getClass().getName().getBytes( StandardCharsets.UTF_8 );
        long position, length;
        int indexPos;
        try
        {
            // The first array write that reaches dataStream takes its lock and records the current
            // file length as this record's start, so records from other threads cannot interleave
            // with this one.
            OutputStream outputStream = new FastBufferedOutputStream( dataStream, 65536 );
            // A single byte holding the byte count of the class name, which readFromFile reads
            // back with in.read().
            outputStream.write( signature.length );
            outputStream.write( signature );
            inetSerializer.write( outputStream, obj );
            outputStream.flush();
            // For example, if the data file held 1000 bytes when the lock was taken and this
            // record added 120, position is 1000 and length is 120.
            long newNextPos = dataFile.length();
            position = dataStream.getLength();
            length = newNextPos - position;
            //write to index file
            DataOutputStream indexOut = new DataOutputStream( new FastBufferedOutputStream( indexOutputStream ) );
            // The index file length before the append, which is the offset of the new index record
            // that invalidateIndexEntry later seeks to.
            indexPos = (int)indexFile.length();
            indexOut.writeLong( position );
            indexOut.writeLong( length );
            indexOut.writeUTF( key.keyValue() );
            indexOut.flush();
        }
        finally
        {
            // During a compaction the compacting thread holds the stream lock, and entries that
            // thread writes through swapAll must not release it; compact releases it in its own
            // finally.
            if( reloadedEntries == null )
            {
                dataStream.releaseAndGetLength();
            }
        }
        return new FilePersistenceExternalData( this, position, length, indexPos );
    }

    InetSerializable readEntry( ExternalDataMapEntry<PersistenceKey, InetSerializable> ref, long pos )
        throws CacheLoadException
    {
        // The check without the semaphore keeps ordinary reads cheap. compact moves records under
        // the same per-key semaphore, so once it is taken the record is either still at its old
        // offset or already moved and listed in reloadedEntries.
        if( reloadedEntries != null )
        {
            PersistenceKey key = ref.getKey();
            try( ThreadUtils.Semaphore read = ThreadUtils.getSemaphore( key ) )
            {
                synchronized( read )
                {
                    // Checked again because the compaction may have ended while this thread waited
                    // for the semaphore.
                    if( reloadedEntries != null )
                    {
                        FilePersistenceExternalData data = reloadedEntries.get( key );
                        if( data != null )
                        {
                            // The caller's ExternalData can still hold the offset from before the
                            // compaction.
                            pos = data.getPos();
                        }
                    }
                    return readFromFile( ref, pos );
                }
            }
        }
        return readFromFile( ref, pos );
    }

    /**
     * Reads the entry at the given position; the serializer classes are cached by name.
     */
    private InetSerializable readFromFile( ExternalDataMapEntry<PersistenceKey, InetSerializable> ref, long pos )
        throws CacheLoadException
    {
        // Each read opens its own stream, so concurrent reads share no file position.
        try( InputStream fileIn = new FileInputStream( dataFile ) )
        {
            fileIn.skip( pos );
            InputStream in = new FastBufferedInputStream( fileIn, 32768 );

            //get the serializer
            int len = in.read();
            byte[] serializerClassBytes = new byte[len];
            in.read( serializerClassBytes, 0, len );
            String serializerClassName = new String( serializerClassBytes, StandardCharsets.UTF_8 );
            InetSerializer serializer =
                (InetSerializer)classCache.computeIfAbsent( serializerClassName, k -> {
                    try
                    {
                        return LoaderUtils.classForName( k, null );
                    }
                    catch( ClassNotFoundException e )
                    {
                        // The checked ClassNotFoundException cannot leave the lambda directly, so
                        // it goes through ErrorCode.throwAny; any failure here ends in the
                        // CacheLoadException below.
                        throw (RuntimeException)ErrorCode.throwAny( e );
                    }
                } ).newInstance();
            // A new serializer instance is created for every read; only the class lookup is
            // cached.
            return serializer.read( in );
        }
        catch( Exception e )
        {
            // Any failure, including an unknown serializer class, is reported with the key and the
            // offset.
            throw new CacheLoadException( ref.getKey() + " at pos: " + pos, e );
        }
    }

    void invalidateIndexEntry( int indexPos )
    {
        try
        {
            // Uses the same monitor that compact holds while it rewrites the index, so an
            // invalidation cannot land in the middle of that rewrite.
            synchronized( indexAccessFile )
            {
                indexAccessFile.seek( indexPos );
                // Only the offset and length become -1 and the key bytes stay; open skips such
                // records and compact drops them.
                indexAccessFile.writeLong( -1 );
                indexAccessFile.writeLong( -1 );
            }
        }
        catch( IOException ex )
        {
            throw new CacheLoadException( "Remove failed", ex );
        }
    }

    @Override
    public void onShutdown()
    {
        boolean emptyCache = false;
        if( dataMap != null )
        {
            // Emptiness is measured before swapAll; when the map held no entries, the files and
            // their directory are deleted below.
            emptyCache = dataMap.size() == 0;
            try
            {
                dataMap.swapAll();
            }
            catch( Exception ex )
            {
                // A failed swap is logged, and shutdown still closes the files.
                MemoryObserver.LOGGER.error( ex );
                ex.printStackTrace( System.err );
            }
            dataMap.setActive( false );
            dataMap = null;
        }
        closeFiles();

        if( emptyCache )
        {
            dataFile.delete();
            indexFile.delete();
            // The parent directory is removed too; File.delete does nothing to a directory that
            // still contains other files.
            dataFile.getParentFile().delete();
        }
    }

    @Override
    void closeFiles()
    {
        // Each close is tried separately so that one failure does not leave the other handles
        // open; failures are logged only at debug level.
        try
        {
            if( dataStream != null )
            {
                dataStream.close();
            }
        }
        catch( IOException e )
        {
            MemoryObserver.LOGGER.debug( e );
        }
        try
        {
            if( indexOutputStream != null )
            {
                indexOutputStream.close();
            }
        }
        catch( IOException e )
        {
            MemoryObserver.LOGGER.debug( e );
        }
        try
        {
            if( indexAccessFile != null )
            {
                indexAccessFile.close();
            }
        }
        catch( IOException e )
        {
            MemoryObserver.LOGGER.debug( e );
        }
    }

    void open( ExternalDataMap<PersistenceKey, InetSerializable> map )
        throws IOException
    {
        this.dataMap = map;
        // The length check matters because the loop below reads one record before testing whether
        // more bytes remain.
        if( indexFile.exists() && indexFile.length() > 0 )
        {
            try( PositionInputStream pIn =
                 new PositionInputStream( new FastBufferedInputStream( new FileInputStream( indexFile ), 32768 ) );
                 DataInputStream in = new DataInputStream( pIn ) )
            {
                try
                {
                    do
                    {
                        // The byte offset where this record starts, kept so that
                        // invalidateIndexEntry can overwrite it later.
                        int indexPos = (int)pIn.getPosition();
                        long pos = in.readLong();
                        long len = in.readLong();
                        String key = in.readUTF();
                        // Records marked -1 by invalidateIndexEntry are skipped and never reach
                        // the map.
                        if( pos >= 0 && len >= 0 )
                        {
                            FilePersistenceExternalData externalData =
                                new FilePersistenceExternalData( this, pos, len, indexPos );
                            map.putExternalData( PersistenceKey.createForFilePersistenceOnly( key ), externalData );
                        }
                    }
                    while( in.available() > 0 );
                }
                catch( IOException e )
                {
                    // Adds the read offset, the index size and the number of entries loaded so far
                    // to the error.
                    e.addSuppressed(
                        new IOException( "Position: " + pIn.getPosition() + ", Size: " + indexFile.length()
                            + ", Entry count: " + map.size() ) );
                    throw e;
                }
            }
        }
        // With no valid entries both files are truncated and writing starts at offset zero;
        // otherwise new records go after the existing ones, including invalidated records still
        // waiting for compaction.
        boolean append = map.size() > 0;
        dataStream = new LockingFileOutputStream( dataFile, append );
        indexOutputStream = new FileOutputStream( indexFile, append );
        // A second handle on the index file, used for invalidation in place and for the compaction
        // rewrite.
        indexAccessFile = new RandomAccessFile( indexFile, "rw" );
    }

    void compact()
        throws Exception
    {
        // synchronize with map to be sure all data are saved
        dataMap.swapAll();
        try
        {
            // synchronize with all stream operations
            dataStream.write( ChunkedInputStream.EMPTY_BYTES, 0, 0 );
            // synchronize with read method to update reference of memory cached data
            reloadedEntries = new ConcurrentHashMap<>();
            // Entries written by this swap run on this thread while reloadedEntries is set, so
            // writeEntry leaves the stream lock held.
            dataMap.swapAll();

            // Blocks invalidateIndexEntry while the index is rewritten.
            synchronized( indexAccessFile )
            {
                //compress index and data file
                long nextPos = 0;
                // nextPos is the end of the compacted data and indexNextPos the end of the
                // compacted index; both advance over leading valid records, which stay where they
                // are.
                long indexNextPos = 0;
                FileChannel dataChannel = null;
                try( PositionInputStream pIn =
                     new PositionInputStream( new FastBufferedInputStream( new FileInputStream( indexFile ), 32768 ) );
                     DataInputStream in = new DataInputStream( pIn ) )
                {
                    do
                    {
                        long pos = in.readLong();
                        long len = in.readLong();
                        String key = in.readUTF();
                        // An invalidated record is dropped. The first one opens the data channel
                        // and sets the write positions of both files to the end of the part kept
                        // in place.
                        if( pos < 0 || len < 0 )
                        {
                            if( dataChannel == null )
                            {
                                // open stream only if needed
                                dataChannel = FileChannel.open( dataFile.toPath(), StandardOpenOption.READ,
                                    StandardOpenOption.WRITE );
                                dataChannel.position( nextPos );
                                indexAccessFile.seek( indexNextPos );
                            }
                        }
                        else if( dataChannel == null )
                        {
                            indexNextPos = pIn.getPosition();
                            nextPos = pos + len;
                        }
                        else
                        {
                            //update index and data file
                            FilePersistenceExternalData externalData =
                                new FilePersistenceExternalData( this, nextPos, len, (int)indexNextPos );
                            PersistenceKey keyObj = PersistenceKey.createForFilePersistenceOnly( key );
                            try( ThreadUtils.Semaphore read = ThreadUtils.getSemaphore( keyObj ) )
                            {
                                synchronized( read )
                                {
                                    // Done under the key's semaphore, so readEntry waits until the
                                    // copy is finished and then finds the new offset in
                                    // reloadedEntries.
                                    dataMap.putExternalData( keyObj, externalData );
                                    reloadedEntries.put( keyObj, externalData );
                                    // The index record is rewritten at indexNextPos, which only
                                    // moves toward the file start, over records that have already
                                    // been read.
                                    indexAccessFile.writeLong( nextPos );
                                    indexAccessFile.writeLong( len );
                                    indexAccessFile.writeUTF( key );
                                    indexNextPos = indexAccessFile.getFilePointer();
                                    //copy first to smaller position and keep the position pointer at a bigger position
                                    while( len > 0 )
                                    {
                                        // Each transfer copies at most the gap between source and
                                        // target, so the two ranges never overlap. For example, a
                                        // 300-byte record at 500 with nextPos 400 moves in three
                                        // 100-byte steps. The channel position follows nextPos
                                        // because transferTo writes at the target's current
                                        // position.
                                        long written = dataChannel.transferTo( pos, Math.min( pos - nextPos, len ),
                                            dataChannel );
                                        if( written == 0 )
                                        {
                                            // A transfer of zero bytes would make this loop spin
                                            // forever, so it ends the compaction with an error.
                                            throw new IOException( "Zero bytes was written: pos: " + pos + ", next: "
                                                + nextPos + ", size: " + len );
                                        }
                                        nextPos += written;
                                        pos += written;
                                        len -= written;
                                    }
                                }
                            }
                        }
                    }
                    while( in.available() > 0 );
                    // Both files are cut at their compacted ends, and dataStream's write position
                    // moves there; this is skipped when no record was invalid, since nothing
                    // moved.
                    if( dataChannel != null )
                    {
                        //remove all invalid data from files
                        indexAccessFile.getChannel().truncate( indexNextPos );
                        dataChannel.truncate( nextPos );
                        dataStream.setPosition( nextPos );
                    }
                }
                finally
                {
                    if( dataChannel != null )
                    {
                        dataChannel.close();
                    }
                }
            }
        }
        finally
        {
            // Cleared before the lock is released, because a writeEntry waiting for the lock in
            // another thread must see null in its finally, or it would keep the lock.
            reloadedEntries = null;
            dataStream.releaseAndGetLength();
        }
    }
}
