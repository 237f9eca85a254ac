package com.inet.cache.internal;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.classloader.LoaderUtils;
import com.inet.error.ErrorCode;
import com.inet.lib.io.ChunkedInputStream;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.io.PositionInputStream;
import com.inet.lib.util.DebugUtils;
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

/**
 * Stores serialized values in a data file and an index file. Each index record is a long data
 * position, a long data length and the key as modified UTF-8. A removed record has -1 for position
 * and length.
 */
class IndexedDiskCache extends BaseCache<PersistenceKey, InetSerializable>
{
    /**
     * Serializer classes resolved by name, shared by all instances so each name is loaded only
     * once.
     */
    private static final ConcurrentMap<String, Class<?>> classByName = new ConcurrentHashMap<>();

    /**
     * Whether serializers must carry the JsonData annotation (debug mode only).
     */
    private static final boolean annotationCheck;

    /**
     * The annotation check runs only in debug mode and only when the JsonData class can be loaded.
     */
    static
    {
        boolean check = false;
        if( DebugUtils.DEBUG )
        {
            try
            {
                // fails when annotation was not loaded
                Class.forName( "com.inet.annotations.JsonData" );
                check = true;
            }
            catch( ClassNotFoundException ex )
            {
                // ignore, not able to check
            }
        }
        annotationCheck = check;
    }

    private File dataFile;
    private File indexFile;
    private LockedFileOutputStream dataStream;
    private FileOutputStream indexStream;
    private RandomAccessFile indexAccess;
    private CacheStore<PersistenceKey, InetSerializable> entries;
    private volatile Map<PersistenceKey, IndexEntry> snapshot;

    // no user input
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "No user input is used" )
    IndexedDiskCache( File folder, String baseName )
    {
        super();
        dataFile = new File( folder, baseName + ".data" );
        indexFile = new File( folder, baseName + ".index" );
    }

    /**
     * A data record is one byte holding the class name length, the class name in UTF-8, then the
     * serializer output. The length is written as a single byte, so the name must encode to at
     * most 255 bytes.
     */
    public CacheEntry<PersistenceKey, InetSerializable> write( PersistenceKey key, InetSerializable value )
            throws IOException
    {
        InetSerializer serializer = value.getSerializer();
        Class<? extends InetSerializer> serClass = serializer.getClass();
        if( annotationCheck && serClass.getDeclaredAnnotation( JsonData.class ) == null )
        {
            throw new IOException(
                    serClass + " has no annotation loaded from " + serClass.getProtectionDomain().getCodeSource().getLocation() );
        }
        byte[] className = serClass.getName().getBytes( StandardCharsets.UTF_8 );
        long startPos;
        long length;
        int indexPos;
        try
        {
            // The single-byte write of the name length must go through this buffer, because
            // LockedFileOutputStream rejects write(int). The first write here takes the stream
            // lock and records the file length.
            OutputStream os = new FastBufferedOutputStream( dataStream, 64 * 1024 );
            os.write( className.length );
            os.write( className );
            serializer.write( os, value );
            // IMPORTANT use flush and not close! close will also close the dataStream
            os.flush();

            // The lock is still held, so no other thread appended. startPos is the length recorded
            // at lock time. For example, 1000 bytes at lock and 1250 after flush give startPos
            // 1000 and length 250.
            long fileLength = dataFile.length();
            startPos = dataStream.getLength();
            length = fileLength - startPos;

            DataOutputStream indexOut = new DataOutputStream( new FastBufferedOutputStream( indexStream ) );
            // Read before writing, so this is the offset of the new record. The cast means the
            // index file must stay below 2 GB.
            indexPos = (int)indexFile.length();
            indexOut.writeLong( startPos ); // pos
            indexOut.writeLong( length ); // length
            indexOut.writeUTF( key.keyValue() );
            indexOut.flush();
        }
        finally
        {
            // While compact() runs, these writes come from its swapAll() on the thread that
            // already holds the lock. They must keep the lock; compact() releases it.
            if( snapshot == null )
            {
                // if we have a snapshot the lock depends on the snapshot and call of unlock is in compact()
                dataStream.unlockAndGetLength();
            }
        }
        // The index position is kept so removeAt() can later mark this record as removed.
        return new IndexEntry( this, startPos, length, indexPos );
    }

    /**
     * Resolve the value
     * 
     * @param key the entry of the key
     * @param pos position inside the data stream
     * @return the loaded data
     * @throws CacheLoadException on error
     */
    InetSerializable readEntry( CacheKeyedEntry<PersistenceKey, InetSerializable> key, long pos ) throws CacheLoadException
    {
        // compact() may be moving the data, and the snapshot then holds the new position. It is
        // checked again under the key's semaphore, which compact() holds while it updates the
        // entry, the snapshot and the data.
        if( snapshot != null )
        {
            // during compact() the snapshot holds the current position of the key, so it is read under the lock of the key
            PersistenceKey key2 = key.getKey();
            try (ThreadUtils.Semaphore l = ThreadUtils.getSemaphore( key2 ))
            {
                synchronized( l )
                {
                    if( snapshot != null )
                    {
                        IndexEntry entry = snapshot.get( key2 );
                        if( entry != null )
                        {
                            pos = entry.getPosition();
                        }
                    }
                    return readValue( key, pos );
                }
            }
        }
        return readValue( key, pos );
    }

    /**
     * Read the value of a key stored on a given position.
     *
     * @param key the cache key
     * @param pos first byte position in the data file
     * @return InetSerializable
     * @throws CacheLoadException thrown on error
     */
    private InetSerializable readValue( final CacheKeyedEntry<PersistenceKey, InetSerializable> key, final long pos )
            throws CacheLoadException
    {
        // A new stream per read, so concurrent reads never share a file position.
        try( InputStream fileInput = new FileInputStream( dataFile ) )
        {
            fileInput.skip( pos );
            FastBufferedInputStream input = new FastBufferedInputStream( fileInput, 32768 );
            // At end of file read() returns -1, the array allocation fails, and the error is
            // wrapped below.
            int cnLength = input.read(); // the length of the class name is stored in the first byte
            byte[] classNameBytes = new byte[cnLength];
            input.readNBytes( classNameBytes, 0, cnLength );
            String className = new String( classNameBytes, StandardCharsets.UTF_8 );
            // Each read creates a new serializer, so serializer classes need a public no-arg
            // constructor.
            InetSerializer ser =
                    (InetSerializer)classByName.computeIfAbsent( className, key2 ->
                    {
                        try
                        {
                            return LoaderUtils.classForName( key2, null );
                        }
                        catch( ClassNotFoundException ex )
                        {
                            // ClassNotFoundException is passed through ErrorCode.throwAny so it
                            // can leave the lambda.
                            throw (RuntimeException)ErrorCode.throwAny( ex );
                        }
                    } ).newInstance();
            return ser.read( input );
        }
        catch( Throwable ex )
        {
            // Every failure, including errors, is reported with the key and the data position.
            throw new CacheLoadException( key.getKey() + " at pos: " + pos, ex );
        }
    }

    /**
     * Remove an element from the index file and ensure that this index is not loaded during startup.
     * 
     * @param indexPos the position inside the index file of the element to remove.
     */
    void removeAt( int indexPos )
    {
        try
        {
            // Synchronized with compact(), which rewrites index records through the same
            // RandomAccessFile.
            synchronized( indexAccess )
            {
                indexAccess.seek( indexPos );
                // Only the two leading longs are overwritten and the key stays in place.
                // loadIndex() and compact() skip records with a negative position or length.
                indexAccess.writeLong( -1 ); // pos
                indexAccess.writeLong( -1 ); // length
            }
        }
        catch( IOException e )
        {
            throw new CacheLoadException( "Remove failed", e );
        }
    }

    /**
     * Close this storage and delete its files if no entries remain.
     */
    @Override
    public void onShutdown()
    {
        // Whether the store is empty is decided before swapAll(). Only an empty store gets its
        // files and folder deleted.
        boolean delete = false;
        if( entries != null )
        {
            delete = entries.size() == 0;
            try
            {
                // swapAll() runs before finish() closes the streams. A failure is logged so that
                // shutdown still completes.
                entries.swapAll();
            }
            catch( Exception e )
            {
                MemoryObserver.LOGGER.error( e );
                e.printStackTrace( System.err );
            }
            entries.setEnabled( false );
            entries = null;
        }
        finish();
        if( delete )
        {
            dataFile.delete();
            indexFile.delete();
            // Deleting the folder succeeds only if nothing else remains in it.
            dataFile.getParentFile().delete();
        }
    }

    /**
     * Close this storage.
     */
    @Override
    void finish()
    {
        // Each close has its own try, so one failure does not leave the other files open.
        try
        {
            if( dataStream != null )
            {
                dataStream.close();
            }
        }
        catch( IOException ex )
        {
            MemoryObserver.LOGGER.debug( ex );
        }
        try
        {
            if( indexStream != null )
            {
                indexStream.close();
            }
        }
        catch( IOException ex )
        {
            MemoryObserver.LOGGER.debug( ex );
        }
        try
        {
            if( indexAccess != null )
            {
                indexAccess.close();
            }
        }
        catch( IOException ex )
        {
            MemoryObserver.LOGGER.debug( ex );
        }
    }

    /**
     * Load the index of this cache and create placeholder for each stored element in data cache.
     * 
     * @param entries CacheStore
     * @throws IOException throws on error
     */
    void loadIndex( CacheStore<PersistenceKey, InetSerializable> entries ) throws IOException
    {
        this.entries = entries;
        // A missing or empty index means no entries, and both files are then recreated empty.
        if( indexFile.exists() && indexFile.length() > 0 )
        {
            try( PositionInputStream fpin =
                    new PositionInputStream( new FastBufferedInputStream( new FileInputStream( indexFile ), 32768 ) );
                 DataInputStream oip = new DataInputStream( fpin ) )
            {
                try
                {
                    do
                    {
                        // The record's start offset is what removeAt() later seeks to.
                        int pos = (int)fpin.getPosition();
                        long dataPos = oip.readLong();
                        long cacheSize = oip.readLong();
                        String key = oip.readUTF();
                        if( cacheSize >= 0 && dataPos >= 0 )
                        {
                            // add a placeholder for each entry that was not removed
                            IndexEntry entry = new IndexEntry( this, dataPos, cacheSize, pos );
                            entries.putEntry( PersistenceKey.createFromDeserializedKey( key ), entry );
                        }
                    }
                    while( oip.available() > 0 );
                }
                catch( IOException ex )
                {
                    // A truncated record ends in an exception. The read position, file size and
                    // entry count are attached for diagnosis.
                    ex.addSuppressed( new IOException(
                            "Position: " + fpin.getPosition() + ", Size: " + indexFile.length() + ", Entry count: " + entries.size() ) );
                    throw ex;
                }
            }
        }
        // Without a live entry both files are truncated, including an index that held only removed
        // records.
        boolean append = entries.size() > 0;
        dataStream = new LockedFileOutputStream( dataFile, append );
        indexStream = new FileOutputStream( indexFile, append );
        indexAccess = new RandomAccessFile( indexFile, "rw" );
    }

    /**
     * Move the data to a new file without elements that are not in the cache store. Remove also index entries for elements that have no
     * more data.
     * 
     * @throws Exception on error
     */
    void compact() throws Exception
    {
        // The first swapAll() runs before the lock is taken, so its writes unlock normally.
        entries.swapAll();
        try
        {
            // A zero-length write takes the write lock and records the file length. Other writers
            // block until the finally block.
            dataStream.write( ChunkedInputStream.EMPTY_BYTES, 0, 0 ); // acquire the write lock
            // A non-null snapshot makes readers look up moved positions and keeps write() from
            // unlocking.
            snapshot = new ConcurrentHashMap<>();
            entries.swapAll();
            synchronized( indexAccess )
            {
                FileChannel writer = null;
                long startWritePos = 0, endWritePos = 0;
                try
                {
                    try( PositionInputStream fpin =
                            new PositionInputStream( new FastBufferedInputStream( new FileInputStream( indexFile ), 32768 ) );
                         DataInputStream oip = new DataInputStream( fpin ) )
                    {
                        // Data blocks must appear in index order. Records before the first removed one
                        // stay in place. startWritePos is the index offset after the last kept record,
                        // and endWritePos is the end of its data.
                        while( oip.available() > 0 )
                        {
                            long dataPos = oip.readLong();
                            long cacheSize = oip.readLong();
                            String key = oip.readUTF();
                            if( cacheSize >= 0 && dataPos >= 0 )
                            {
                                if( writer == null )
                                {
                                    // find the start of the removed entries
                                    startWritePos = fpin.getPosition();
                                    endWritePos = dataPos + cacheSize;
                                    continue;
                                }
                                // The new index record goes at startWritePos and its data at
                                // endWritePos.
                                IndexEntry entry = new IndexEntry( this, endWritePos, cacheSize, (int)startWritePos );
                                PersistenceKey persistenceKey = PersistenceKey.createFromDeserializedKey( key );
                                try( ThreadUtils.Semaphore l = ThreadUtils.getSemaphore( persistenceKey ) )
                                {
                                    // we do not used the readEntry()-method so we must lock by ourself
                                    synchronized( l )
                                    {
                                        entries.putEntry( persistenceKey, entry );

                                        // readers use the new position from the snapshot while the data is moved
                                        snapshot.put( persistenceKey, entry );

                                        indexAccess.writeLong( endWritePos );
                                        indexAccess.writeLong( cacheSize );
                                        indexAccess.writeUTF( key );
                                        // The next rewritten record starts where this one ends.
                                        startWritePos = indexAccess.getFilePointer();
                                        // Copies the block down onto the gap left by removed data. For
                                        // example, with a kept block ending at 500, a removed block
                                        // from 500 to 800 and a live block of 100 at 800, the live
                                        // block moves to 500–600.
                                        while( cacheSize > 0 )
                                        {
                                            // A chunk never exceeds the gap, so the bytes being read
                                            // are never overwritten by the same transfer. A gap of 300
                                            // and a 1000-byte block give chunks of 300 bytes.
                                            long size = Math.min( dataPos - endWritePos, cacheSize );
                                            long written = writer.transferTo( dataPos, size, writer );
                                            // A transfer that makes no progress would loop forever.
                                            if( written == 0 )
                                            {
                                                throw new IOException(
                                                        "Zero bytes was written: pos: " + dataPos + ", next: " + endWritePos + ", size: " + cacheSize );
                                            }
                                            endWritePos += written;
                                            cacheSize -= written;
                                            dataPos += written;
                                        }
                                    }
                                }
                            }
                            else if( writer == null )
                            {
                                // found a removed index entry, from here on the data must be moved
                                writer = FileChannel.open( dataFile.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE );
                                writer.position( endWritePos );
                                indexAccess.seek( startWritePos );
                            }
                        }
                    }
                    // Runs only if something was removed. Both files are cut to their compacted size,
                    // and the append streams continue from the new ends.
                    if( writer != null ) // do shrink? (also oip is now closed)
                    {
                        indexAccess.getChannel().truncate( startWritePos );
                        // move the position back to the end
                        indexStream.getChannel().position( startWritePos );
                        writer.truncate( endWritePos );
                        dataStream.seek( endWritePos );
                    }
                }
                finally
                {
                    if( writer != null )
                    {
                        writer.close();
                    }
                }
            }
        }
        finally
        {
            // The snapshot is cleared before unlocking, so later writes release the lock again and
            // readers use the IndexEntry positions.
            snapshot = null;
            dataStream.unlockAndGetLength();
        }
    }
}
