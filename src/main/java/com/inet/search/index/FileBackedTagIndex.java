package com.inet.search.index;

import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.MemorySize;
import com.inet.cache.MemoryStoreMap;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Bon;
import com.inet.lib.json.Json;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.MaintenanceModeListener;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.thread.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Backend for a tag index stored on disk.
 *
 * @param <ID> the id type
 */
class FileBackedTagIndex<ID> extends TagIndex<ID> {

    /**
     * A deferred write or delete for one file. It waits in the shared static cache until its entry
     * times out or flushAll runs it.
     */
    private abstract static class FileOperation implements MemorySize {

        protected final String fileName;

        /**
         * @param fileName the name of the target file.
         */
        FileOperation( String fileName )
        {
            super();
            this.fileName = fileName;
        }

        abstract void execute() throws IOException;

        /**
         * Estimate the object size.
         * @return the size in byte
         */
        @Override
        public long getSizeInMemory()
        {
            // A fixed 16 bytes plus the size of the file name string. For example, a name
            // estimated at 60 bytes gives 76.
            return (2 * 8) + MemorySize.getSizeOfObject( fileName );
        }

    }

    private final Map<Integer, IndexNode<ID>> indexCache;

    private IndexNode<ID> currentIndex;

    private final IndexSearchEngine<ID> engine;

    private static final String FILENAME = "index.data";

    private static final String FORMAT_VERSION = "3";

    private static final String FILECOUNTER = "filecounter";

    private static final Bon bon = new Bon();

    /**
     * Shared by every tag index and keyed by the full file path. A new operation on the same path
     * replaces the pending one, so only the latest write or delete for a file is executed.
     */
    private static final MemoryStoreMap<String, FileOperation> cache =
        new MemoryStoreMap( 10, true )
        {
            public FileOperation storeOperation( String key, FileOperation value )
            {
                // Once shutdown has started, nothing may be queued, because the final flush would
                // not run it.
                synchronized( SHUTDOWN_LOCK )
                {
                    if( shuttingDown )
                    {
                        throw new IllegalStateException( "Shutdown in progress" );
                    }
                    return (FileOperation)super.put( key, value );
                }
            }

            /**
             * Add a key/value pair to the cache using the default
             * timeout.
             *
             * @param key the non-null key that identifies the entry
             * @param value the non-null value for the entry
             * @return the old value if the operation was replacing, or null
             * if a new entry was stored.
             */
            @Override
            public Object put( Object key, Object value )
            {
                // Every put goes through storeOperation so that the shutdown check applies to all
                // callers.
                return storeOperation( (String)key, (FileOperation)value );
            }
        };

    private boolean loaded;

    static
    {
        // A timed-out entry runs its operation. Errors are only logged, so one failing file does
        // not affect the listener.
        cache.addTimeoutListener( new CacheTimeoutListener<String, FileOperation>()
        {

            /**
             * Called by the listener when the object with the given key
             * timed out.
             *
             * @param fileId the file name of the operation
             * @param operation the timed out operation
             */
            @Override
            public void timeout( String fileId, FileOperation operation )
            {
                // The timed-out entry is handed over with its operation, so it is executed here
                // exactly once.
                runOperation( fileId, operation );
            }

            /**
             *
             * @param fileId the operation file id
             * @param operation the operation to run
             */
            private void runOperation( String fileId, FileOperation operation )
            {
                try
                {
                    operation.execute();
                }
                catch( Throwable t )
                {
                    IndexSearchEngine.LOGGER.error( t );
                }
            }

        } );
    }

    /**
     * Flush the pending file operations on shutdown and on switching to the maintenance mode.
     */
    static
    {
        ShutdownManager.add( new ShutdownFinalizer()
        {

            /**
             * The order in which this listeners should be called.
             *
             * @return the order
             */
            @Override
            public int order()
            {
                return 50;
            }

            /**
             * Reject further file operations and flush the pending ones.
             */
            @Override
            public void onShutdown()
            {
                // The flag is set before flushing, so an operation scheduled during the flush
                // throws instead of staying queued after it.
                synchronized( SHUTDOWN_LOCK )
                {
                    shuttingDown = true;
                }
                flushAll();
            }

        } );

        // Entering maintenance mode flushes but leaves shuttingDown unset, so scheduling continues
        // to work afterwards.
        MaintenanceMode.addListener( new MaintenanceModeListener()
        {

            /**
             * Flush the pending file operations.
             */
            @Override
            public void shutdown()
            {
                flushAll();
            }

        } );
    }

    /**
     * The last used id for the index files.
     */
    private AtomicInteger counter = new AtomicInteger();

    private static boolean shuttingDown;

    /**
     * Guards shuttingDown together with queuing an operation into the cache.
     */
    private static final Object SHUTDOWN_LOCK = new Object();

    /**
     * The directory in which the index is stored.
     */
    private File directory;

    /**
     * @param engine the data backend
     * @param index the storage dir, can null to use in memory store.
     * @param tag the tag to index
     * @throws IOException if the index directory could not be created.
     */
    FileBackedTagIndex( @Nonnull IndexSearchEngine<ID> engine, File index, @Nonnull SearchTag tag )
        throws IOException
    {
        // A null index directory selects a pure in-memory index with no files, which always
        // reports itself as new.
        super( tag );
        // This must be set before loadIndex below, which passes it to the node readers.
        dataClass = getDataClass();
        this.engine = engine;
        if( index != null )
        {
            // The constructor must assign a MemoryStoreMap here before initDirectory, which casts
            // indexCache to that type.
            indexCache = new MemoryStoreMap<>();
            initDirectory( index );
            // The directory is created before reading, so the first index of a tag fails only on
            // the missing metadata file, and that failure is handled as a reindex.
            Files.createDirectories( directory.toPath() );
            try( FileInputStream in = new FileInputStream( new File( directory, FILENAME ) ) )
            {
                Properties prop = new Json().fromJson( in, Properties.class );
                // The version "3", the data type and the id type name must all match. Any
                // mismatch, or a null result that throws below, forces a reindex.
                loaded = FORMAT_VERSION.equals( prop.getProperty( "version" ) )
                    && Objects.equals( prop.getProperty( "datatype" ), getDataType().toString() )
                    && Objects.equals( prop.getProperty( "iddatatype" ), engine.getIdType().getTypeName() );
                if( loaded )
                {
                    // The counter is restored so that newly assigned node ids do not reuse
                    // existing file names. A missing or non-numeric value throws and leads to a
                    // reindex.
                    int id = Integer.parseInt( prop.getProperty( FILECOUNTER ) );
                    this.counter.set( id );
                    // Node 0 is always the root.
                    currentIndex = loadIndex( 0 );
                }
                else
                {
                    IndexSearchEngine.LOGGER.info(
                        "Reindex because file " + FILENAME + " for tag " + tag.getTag() + " is invalid: " + prop );
                }
            }
            catch( Throwable t )
            {
                // During a reindex a missing metadata file is expected, so it is not logged.
                if( !SearchIndexPersistence.isReindex( index.getName() ) )
                {
                    IndexSearchEngine.LOGGER.info(
                        "Reindex because file " + FILENAME + " for tag " + tag.getTag() + " is missing: " + t );
                }
                loaded = false; // reindex is required
            }

            // This covers invalid metadata, a read failure and an unloadable root alike: the index
            // starts over with an empty leaf root and counter 0.
            if( currentIndex == null )
            {
                loaded = false;
                counter.set( 0 );
                currentIndex = new LeafNode<>( selfRef, engine.getIdType() );
                // loadIndex does not flush pending writes for id 0, so the root must be queued for
                // writing now.
                storeIndex( 0, currentIndex ); // we need a root node, if no nodes exists
            }
        }
        else
        {
            indexCache = new HashMap<>();
            currentIndex = new LeafNode<>( selfRef, engine.getIdType() );
            // An in-memory index has no stored state, so it is always treated as new.
            loaded = false; // force immediate index
        }
    }

    /**
     * Initialize the directory where the index is stored.
     *
     * @param index the root directory
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
    void initDirectory( File index )
    {
        // Each tag gets its own subdirectory, named after the tag's string form.
        directory = new File( index, getTag().toString() );

        @SuppressWarnings( "unchecked" )
        MemoryStoreMap<Integer, IndexNode<ID>> cachedIndex = (MemoryStoreMap<Integer, IndexNode<ID>>)indexCache;
        // shorter timeout during a reindex
        cachedIndex.setTimeout( SearchIndexPersistence.isReindex( index.getName() ) ? 300 : 3600, true );
    }

    @Override
    protected boolean isNew()
    {
        return !loaded;
    }

    /**
     * Load the internal index from disk
     *
     * @param id the id of the index node to load
     * @return the loaded IndexNode, or null if it could not be loaded
     */
    @Nullable
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
    private IndexNode<ID> loadIndex( Integer id )
    {
        // Writes to the same file take the same semaphore, so a node is never read while this
        // process is writing it.
        String fileName = getIndexFileName( id );
        ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore( fileName );
        try (semaphore)
        {
            synchronized( semaphore )
            {
                File file = new File( fileName );
                // A missing file may only be waiting in the write cache, so all pending operations
                // are flushed and the file is checked again. The root is excluded; the constructor
                // recreates it instead.
                if( !file.exists() && id != 0 )
                {
                    // write the pending file operations before loading
                    flushAll();
                }
                if( file.exists() )
                {
                    // The read buffer is 16384 bytes.
                    try (InputStream stream = new FastBufferedInputStream( new FileInputStream( file ), 1 << 14 ))
                    {
                        // The first byte marks a branch node with 'B'. Any other byte, including
                        // -1 for an empty file, is passed on to the leaf reader as already
                        // consumed.
                        int nodeType = stream.read();
                        if( nodeType == IndexNode.BRANCH )
                        {
                            return new BranchNode<>( selfRef, bon, stream, dataClass );
                        }
                        return new LeafNode<>( selfRef, bon, stream, engine.getIdType(), dataClass, nodeType );
                    }
                    catch( Throwable t )
                    {
                        // A corrupt node file is logged with its path and size, and then triggers
                        // a full reindex.
                        IndexSearchEngine.LOGGER.error( file.getAbsolutePath() + "\nfile size: " + file.length() );
                        IndexSearchEngine.LOGGER.error( t );
                        /* register a re-index of the engine */
                        reportError( t );
                    }
                }
                else
                    IndexSearchEngine.LOGGER.error( "Index file not found: '" + file.getAbsolutePath() + "'. "
                        + "Possible causes may be a damaged hard disk, a faulty virus scanner "
                        + "or a process crash during indexing." );
            }
        }
        // Null means the node is missing or unreadable. getIndex then substitutes an empty leaf.
        return null;
    }
    /**
     * @param t the issue to report, can be null
     */
    void reportError( Throwable t )
    {
        // t may be null. The reindex always runs asynchronously.
        engine.registerError( t );
        engine.reIndexAsync();
    }

    /**
     * Store the given node in memory and in the background write it to disk
     *
     * @param id the node id
     * @param node the node to write
     */
    void storeIndex( @Nonnull Integer id, @Nonnull IndexNode<ID> node )
    {
        // The node is cached before it is written, so reads see the new state even while the disk
        // write is still pending.
        indexCache.put( id, node );
        scheduleWrite( id, node );
    }

    /**
     * Store the given node on disk in a background thread
     *
     * @param id the node id
     * @param persistable the node to write
     */
    void scheduleWrite( @Nonnull Integer id, @Nonnull Persistable persistable )
    {
        // An in-memory index never writes files.
        if( directory == null )
        {
            return;
        }
        String fileName = getIndexFileName( id );
        FileOperation opera = new FileOperation( fileName )
        {
            /**
             * Perform the execution of the file operation.
             */
            @Override
            void execute() throws IOException
            {
                // This is the same semaphore that loadIndex takes, so reading and writing of one
                // file do not overlap.
                try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore( fileName ))
                {
                    synchronized( semaphore )
                    {
                        // The directory is recreated in case it was removed since the constructor
                        // ran.
                        directory.mkdirs();
                        // The node is captured by reference, so the state it has at execution time
                        // is written, not the state it had when scheduled.
                        persistable.save( bon, fileName );
                    }
                }
            };
        };
        // This replaces any pending operation for the file, including a delete.
        cache.put( fileName, opera );
    }

    /**
     * Remove the node from memory and delete its file in the background if the index is stored.
     *
     * @param id the id of the index file to delete
     */
    void scheduleDelete( Integer id )
    {
        // The node leaves memory at once, but its file is removed only later. A storeIndex on the
        // same id before then replaces the pending delete.
        indexCache.remove( id );
        if( directory == null )
        {
            return;
        }
        String fileName = getIndexFileName( id );
        FileOperation opera = new FileOperation( fileName )
        {
            /**
             * Perform the execution of the file operation.
             */
            @Override
            @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
            void execute() throws IOException
            {
                new File( fileName ).delete();
            };
        };
        cache.put( fileName, opera );
    }

    /**
     * Get the index node with the given id, load it if needed.
     *
     * @param id the node id, can not be null
     * @return the loaded node, never null.
     */
    @Nonnull
    IndexNode<ID> getIndex( Integer id )
    {
        // This never returns null. A node that cannot be found or loaded is reported once and
        // replaced by an empty leaf, which stays cached under that id until evicted.
        IndexNode<ID> index = indexCache.get( id );
        if( index == null )
        {
            if( directory != null )
            {
                index = loadIndex( id );
            }
            if( index == null )
            {
                reportError( null );
                index = new LeafNode<ID>( selfRef, engine.getIdType() );
            }
            indexCache.put( id, index );
        }
        return index;
    }

    /**
     * Store the nodes of a split and assign their ids.
     *
     * @param update the split result to apply to this tag index
     */
    void applyPending( IndexUpdate update )
    {
        // Node ids come from the counter, and the caller builds the new branch from them. The node
        // fields are cleared once the nodes are stored.
        if( update.first != null )
        {
            storeIndex( update.firstId = counter.incrementAndGet(), update.first );
            update.first = null;
        }
        if( update.second != null )
        {
            storeIndex( update.secondId = counter.incrementAndGet(), update.second );
            update.second = null;
        }
        // For an index already valid, the metadata is rewritten so that the stored file counter
        // keeps up with the ids handed out. During the first indexing it is written once at the
        // end.
        if( loaded )
        {
            finishIndexing();
        }
    }

    /**
     * Generate the next id for an index entry.
     *
     * @return the next id
     */
    @Nonnull
    Integer nextId()
    {
        // Same as applyPending: the id is taken first, then the metadata is refreshed if the index
        // is already valid.
        Integer indexNo = counter.incrementAndGet();
        if( loaded )
        {
            finishIndexing();
        }
        return indexNo;
    }

    /**
     * Search in the tag index for the given value and condition.
     *
     * @param value the value to search in this index
     * @param condition the condition to use for the search
     * @param map accept the found values
     * @param token the stored token that search for
     */
    @Override
    protected void search( Object value, SearchCondition condition, SearchResultHolder<ID> map, String token )
    {
        currentIndex.searchValue( value, condition, map, getTag(), token );
    }

    /**
     * Add all ids of the tag index to the result.
     *
     * @param map the result holder
     * @param condition the condition of the search
     */
    @Override
    protected void getAllIds( SearchResultHolder<ID> map, SearchCondition condition )
    {
        currentIndex.searchAll( map, getTag(), condition );
    }

    /**
     * Add an entry to the tag index.
     *
     * @param id the unique object identifier
     * @param value the tag value, can be null
     * @return true if the index in memory has been changed.
     */
    @Override
    protected boolean addToken( ID id, @Nullable Comparable<?> value )
    {
        // Any state other than NoChanges notifies listeners. Only Changed rewrites the root node
        // 0.
        NodeChangeState state = currentIndex.insert( id, value );
        if( state == NodeChangeState.Changed )
        {
            // The root splits when it holds 512 or more entries after an insert.
            if( currentIndex.size2() > IndexNode.MAX_ENTRIES )
            {
                IndexUpdate update = currentIndex.split();
                applyPending( update );
                // The two halves get new ids, and the new root refers to them with update.data
                // between them. The root itself always keeps id 0.
                currentIndex = new BranchNode<>( selfRef, update.firstId, update.data, update.secondId );
            }
            storeIndex( 0, currentIndex );
        }
        if( state != NodeChangeState.NoChanges )
        {
            notifyListeners( value );
            return true;
        }
        return false;
    }

    /**
     * Remove an entry from the token index
     *
     * @param id the object id
     * @param value the old value in the tag. Can not be null, removing NULL entries is not supported.
     * @return true if the object with the token was found and removed.
     */
    @Override
    protected boolean removeToken( ID id, @Nonnull Comparable<?> value )
    {
        // Removal never splits or merges nodes. Only a Changed root is rewritten.
        NodeChangeState state = currentIndex.remove( id, value );
        if( state == NodeChangeState.Changed )
        {
            storeIndex( 0, currentIndex );
        }
        if( state != NodeChangeState.NoChanges )
        {
            notifyListeners( value );
            return true;
        }
        return false;
    }

    /**
     * All changes are written, mark the index as valid.
     */
    @Override
    protected void finishIndexing()
    {
        // The flag is set immediately, even though the metadata file is written later.
        loaded = true;
        if( directory == null )
        {
            return;
        }
        String fileName = resolvePath( FILENAME );
        FileOperation opera = new FileOperation( fileName )
        {
            /**
             * Perform the execution of the file operation.
             */
            @Override
            @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
            void execute() throws IOException
            {
                // The properties are serialized in memory first, so a serialization failure leaves
                // the existing file untouched.
                FastByteArrayOutputStream fastStream = new FastByteArrayOutputStream();
                Properties properties = new Properties();
                properties.setProperty( "version", FORMAT_VERSION );
                properties.setProperty( "datatype", getDataType().toString() );
                properties.setProperty( "iddatatype", engine.getIdType().getTypeName() );
                // The counter is read when the operation runs, so the newest value is stored.
                properties.setProperty( FILECOUNTER, String.valueOf( counter.get() ) );
                new Json().toJson( properties, fastStream );
                byte[] propData = fastStream.toByteArray();
                File target = new File( fileName );
                target.getParentFile().mkdirs();
                try (OutputStream fstream = new FileOutputStream( target ))
                {
                    fstream.write( propData );
                }
            }
        };
        cache.put( fileName, opera );
    }

    /**
     * @return the min token in this index.
     */
    @Override
    protected Object getMinToken()
    {
        // Null tokens are skipped. The first non-null value in the given direction wins, and the
        // result is null if there is none.
        return findExtremeToken( true );
    }

    /**
     * @return the max token
     */
    @Override
    protected Object getMaxToken()
    {
        return findExtremeToken( false );
    }

    @Nullable
    private Object findExtremeToken( boolean ascending )
    {
        Iterator<Object> iterator =
            currentIndex.iterator2( ascending, IteratorType.VALUES, null, i -> true, this, null );
        while( iterator.hasNext() )
        {
            Object next = iterator.next();
            if( next != null )
            {
                return next;
            }
        }
        return null;
    }

    @Override
    @Nonnull
    protected <T> Iterator<T> createIterator( final boolean forward, @Nonnull final IteratorType itType,
            @Nullable final Comparable<?> startsWith, @Nonnull final Predicate<ID> filter,
            @Nullable Function<Object, String> formatter )
    {
        return currentIndex.iterator2( forward, itType, startsWith, (Predicate<Object>)filter, this, formatter );
    }

    /**
     * Flush all cached write operations to the disk and empty the cache.
     */
    static void flushAll()
    {
        // Each entry is removed before it runs, so it cannot also run on timeout. A failing
        // operation is logged and the remaining ones still run.
        Iterator<Map.Entry<String, FileOperation>> iterator = cache.entrySet().iterator();
        while( iterator.hasNext() )
        {
            FileOperation fileOperation = iterator.next().getValue();
            iterator.remove();
            try
            {
                if( fileOperation != null )
                {
                    fileOperation.execute();
                }
            }
            catch( Throwable t )
            {
                IndexSearchEngine.LOGGER.error( t );
            }
        }
    }

    /**
     * @param id the index number
     * @return the filename to the stored index
     */
    @Nonnull
    String getIndexFileName( Integer id )
    {
        // For example, id 7 gives the path of the directory followed by "7.idx".
        return resolvePath( id + ".idx" );
    }

    /**
     * @param name the name of a file in the index directory
     * @return the full path to the file
     */
    @Nonnull
    private String resolvePath( String name )
    {
        // directory must be set. Every caller runs only when the index is stored on disk.
        return directory.getPath() + File.separatorChar + name;
    }

    /**
     * Debug tool to dump the index.
     *
     * @param target the target stream to dump to
     * @throws IOException if writing fails
     */
    @Override
    protected void dumpTo( PrintStream target ) throws IOException
    {
        currentIndex.dump( target, "\t" );
    }

    /**
     * Notify listeners that something with the given value have changed.
     *
     * @param value to search a listeners list for
     */
    private void notifyListeners( @Nullable Comparable<?> value )
    {
        // Listener and matcher failures are only logged and never reach the indexing code.
        try
        {
            if( tokenListeners != null )
            {
                // Null values are registered under the NULL key, because ConcurrentHashMap rejects
                // null keys.
                List<SearchResultListener<ID>> listeners = tokenListeners.get( value == null ? NULL : value );
                if( listeners != null )
                {
                    for( SearchResultListener<ID> listener : listeners )
                    {
                        listener.markPossibleChanged();
                    }
                }
            }
            // Matchers are only asked about non-null values.
            if( value != null && matcherListeners != null )
            {
                matcherListeners.forEach( ( matcher, list ) -> {
                    try
                    {
                        // Each matcher is guarded separately, so one failing matcher does not stop
                        // the rest.
                        if( matcher.match( value ) )
                        {
                            for( SearchResultListener<ID> listener : list )
                            {
                                listener.markPossibleChanged();
                            }
                        }
                    }
                    catch( Throwable t )
                    {
                        IndexSearchEngine.LOGGER.error(
                            "Invalid view matcher for " + getTag() + ", index type: " + getDataType() + ", value: "
                                + value );
                        IndexSearchEngine.LOGGER.error( t );
                    }
                } );
            }
        }
        catch( Throwable t )
        {
            IndexSearchEngine.LOGGER
                .error( "Invalid view matcher for " + getTag() + ", index type: " + getDataType() + ", value: "
                    + value );
            IndexSearchEngine.LOGGER.error( t );
        }
    }

    /**
     * Created lazily under the lock but read without it. Concurrent maps and copy-on-write lists
     * let notification iterate while registrations change.
     */
    private ConcurrentHashMap<Comparable<?>, List<SearchResultListener<ID>>> tokenListeners;

    private ConcurrentHashMap<ListenerTokenMatcher, List<SearchResultListener<ID>>> matcherListeners;

    @SuppressWarnings( "unchecked" )
    @Override
    protected void handleTokenChangedListener( @Nonnull Comparable<?> token, @Nonnull SearchResultListener<ID> listener,
            boolean add )
    {
        // Creating, filling and removing the list must happen together for a token.
        synchronized( this )
        {
            if( tokenListeners == null )
            {
                tokenListeners = new ConcurrentHashMap<>();
            }
            List<SearchResultListener<ID>> list = tokenListeners.get( token );
            if( list == null )
            {
                list = new CopyOnWriteArrayList<>();
                tokenListeners.put( token, list );
            }
            if( add )
            {
                list.add( listener );
            }
            else
            {
                list.remove( listener );
                // Empty lists are dropped so that the map only holds tokens that still have
                // listeners.
                if( list.size() == 0 )
                {
                    tokenListeners.remove( token );
                }
            }
        }
    }

    @SuppressWarnings( "unchecked" )
    @Override
    protected void handleTokenChangedListener( @Nonnull ListenerTokenMatcher matcher,
            @Nonnull SearchResultListener<ID> listener, boolean add )
    {
        synchronized( this )
        {
            if( matcherListeners == null )
            {
                matcherListeners = new ConcurrentHashMap<>();
            }
            List<SearchResultListener<ID>> list = matcherListeners.get( matcher );
            if( list == null )
            {
                list = new CopyOnWriteArrayList<>();
                matcherListeners.put( matcher, list );
            }
            if( add )
            {
                list.add( listener );
            }
            else
            {
                list.remove( listener );
                // Empty lists are dropped so that the map only holds matchers that still have
                // listeners.
                if( list.size() == 0 )
                {
                    matcherListeners.remove( matcher );
                }
            }
        }
    }

    private final Class<?> dataClass;

    /**
     * Nodes receive this weak reference instead of a strong one. The field initializer runs before
     * the constructor body, which already passes it to new leaf nodes.
     */
    @Nonnull
    private final WeakReference<FileBackedTagIndex<ID>> selfRef = new WeakReference<>( this );

}
