/*
 * Keeps a sorted set of ints as an ordered array of pages, each a sorted int array whose smallest
 * value is its start, so a lookup binary-searches the page starts and then one page. Pages read
 * from a file hold only an offset and a slot length until a read loads their values through
 * withChannel, which opens the file the index names for fileId. An insert that takes a page past
 * 1024 values splits it. Once there is more than one page, the set gets a file id and a write is
 * scheduled with the index. save writes the page blocks, then a header of all pages, then the
 * header offset as the last four bytes, which is the layout the file constructor parses.
 */
package com.inet.search.index;

import com.inet.annotations.JsonData;
import com.inet.error.ErrorCode;
import com.inet.lib.json.Bon;
import com.inet.lib.util.IOFunctions;
import com.inet.search.index.dataseries.SortedDataSeries;
import com.inet.thread.ThreadUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Is used to store internal int values in a file to safe memory.
 */
class IntDiskExtendedSet implements ValueCollection<Integer>, Persistable {

    /**
     * Shared zero-length array for a new set; findPageIndex returns -1 for it, and that makes
     * insert create the first page.
     */
    private final static SetPage[] EMPTY_PAGES = new SetPage[0];

    /**
     * Ordered by start, with no value ranges overlapping; a split replaces the array rather than
     * changing it, so an iterator keeps the array it started with.
     */
    private SetPage[] pages;

    /**
     * Supplies file names, new file ids, write scheduling and error reporting; every use goes
     * through get().
     */
    @Nonnull
    private final WeakReference<FileBackedTagIndex<Integer>> index;

    /**
     * Null until updateIndex first sees more than one page or the file constructor sets it;
     * withChannel turns it into the file name.
     */
    private Integer fileId;


    /**
     * Creates a empty set
     *
     * @param index the master
     */
    IntDiskExtendedSet( @Nonnull WeakReference<FileBackedTagIndex<Integer>> index )
    {
        this.index = index;
        pages = EMPTY_PAGES;
    }

    /**
     * Creates a set from an primitive array. We do not use the fileId here.
     *
     * @param index  the master
     * @param values the list
     * @throws IOException should never happen
     */
    IntDiskExtendedSet( @Nonnull WeakReference<FileBackedTagIndex<Integer>> index, int[] values ) throws IOException
    {
        this.index = index;
        // The array becomes the page's values as given; it must be non-empty, since values[0]
        // becomes start, and sorted, since every lookup binary-searches it.
        pages = new SetPage[]{ new SetPage( values ) };
    }

    /**
     * Creates a set from an existing file.
     *
     * @param index  the master
     * @param bon    the json
     * @param fileID the id of the file that contains this set
     * @throws IOException when the file is corrupted
     */
    IntDiskExtendedSet( @Nonnull WeakReference<FileBackedTagIndex<Integer>> index, final Bon bon, Integer fileID )
            throws IOException
    {
        this.index = index;
        // fileId must be assigned before withChannel runs, because withChannel resolves it to the
        // file name.
        this.fileId = fileID;
        pages = withChannel( file -> {
                                 // The last four bytes hold the header offset, and the header runs
                                 // from that offset up to dataEnd; the pages decoded from it load
                                 // their values only when getValues first needs them.
                                 int dataEnd = (int)file.size() - 4;
                                 file.position( dataEnd );
                                 int offsetHeader = IOFunctions.readInt( file );
                                 file.position( offsetHeader );
                                 byte[] bb = new byte[dataEnd - offsetHeader];
                                 file.read( ByteBuffer.wrap( bb ) );
                                 return bon.fromBinary( bb, SetPage[].class );
                             }
        );
    }

    Integer getFileId()
    {
        return fileId;
    }

    @Nonnull
    int[] getValues2()
    {
        // Reads the first page's in-memory array directly, with no lazy loading, and returns only
        // its count live entries; other pages are ignored.
        SetPage page = pages[0];
        return Arrays.copyOf( page.values, page.count );
    }

    /**
     * One sorted run of the set; start, pos and length are what save writes into the header, while
     * the transient fields live only in memory.
     */
    @JsonData
    private static class SetPage
    {

        /**
         * Smallest value of the page and the key findPageIndex compares against; add and remove
         * keep it current when index 0 changes.
         */
        private int start;

        /**
         * Byte offset of this page's block in the file.
         */
        private long pos;

        /**
         * Reserved slot size in bytes, usually larger than the serialized data so the page can
         * grow and still be rewritten in place; 0 means no slot yet.
         */
        private int length;

        /**
         * Null for a page read from the header until it is loaded; it may have spare capacity past
         * count.
         */
        private transient int[] values;

        private transient int count;

        /**
         * Set by every change; prepareSave re-serializes a page only when this is set or when
         * relocation has already begun.
         */
        private transient boolean modified;

        /**
         * Serialized values staged by prepareSave, then written and cleared by flushSave.
         */
        private transient byte[] data;

        private SetPage()
        {
        }

        SetPage( int value )
        {
            start = value;
            values = new int[]{ value };
            count = 1;
            modified = true;
        }

        SetPage( int[] values )
        {
            this.values = values;
            start = values[0];
            count = values.length;
        }

        /**
         * called bevor flush
         *
         * @param bon          the master
         * @param file         the data channel
         * @param updateOffset true when we are in append mode
         * @return true when we reach the append mode
         * @throws IOException when write operation fails
         */
        boolean prepareSave( Bon bon, FileChannel file, boolean updateOffset ) throws IOException
        {
            // Once one page has to move, updateOffset stays true for every later page, so each
            // later page is re-serialized and rewritten further along in the file.
            if( modified || updateOffset )
            {
                getValues( file );
                data = bon.toBinary( Arrays.copyOf( values, count ) );
                int newL = data.length;
                // A page with no slot, or with data that outgrew its slot, cannot be written in
                // place, and this switches on append mode.
                if( length == 0 || newL > length )
                {
                    updateOffset = true;
                }
            }
            return updateOffset;
        }

        void flushSave( Bon bon, FileChannel file, FlushState state ) throws IOException
        {
            if( data != null )
            {
                int newL = data.length;
                // A moved page gets a slot at the running offset, sized for about 1025 values at
                // its current bytes per value; for example, 100 values in 500 bytes reserve
                // max(500, 512500 / 100) = 5125 bytes.
                if( state.relocated || length == 0 || newL > length )
                {
                    pos = state.offset;
                    length = Math.max( newL, count > 0 ? newL * 1025 / count : newL * 1024 );
                    state.relocated = true;
                }
                file.write( ByteBuffer.wrap( data ), pos );
                data = null;
            }
            // The offset grows by every page's slot, written or not, so after the last page it
            // points at the end of the last slot, where save puts the header.
            state.offset += length;
        }

        int[] getValues( FileChannel file ) throws IOException
        {
            // Used by save with its own read-write channel, so here a load failure propagates
            // instead of being absorbed.
            int[] newValues = values;
            if( newValues == null )
            {
                newValues = loadValues( file );
            }
            return newValues;
        }

        /**
         * If the load fails, the error is logged and reported to the index, and the page is
         * treated as empty.
         */
        int[] getValues( IntDiskExtendedSet ext )
        {
            int[] newValues = values;
            if( newValues == null )
            {
                try
                {
                    newValues = ext.withChannel( file -> loadValues( file ) );
                }
                catch( Throwable exc )
                {
                    IndexSearchEngine.LOGGER.error( exc );
                    ext.index.get().reportError( exc );
                    newValues = values = new int[0];
                }
            }
            return newValues;
        }

        private int[] loadValues( FileChannel file ) throws IOException
        {
            int[] newValues;
            try
            {
                file.position( pos );
                // Reads the whole reserved slot, which can be longer than the serialized data in
                // it.
                byte[] bb = new byte[length];
                file.read( ByteBuffer.wrap( bb ) );
                values = newValues = new Bon().fromBinary( bb, int[].class );
                // For a page read from the file, count is set only here, so callers must call
                // getValues before they read count.
                count = newValues.length;
            }
            catch( Exception ex )
            {
                IndexSearchEngine.LOGGER.error( ex + ": at pos: " + pos + " -> " + length + " file size: " + file.size() );
                throw ex;
            }
            return newValues;
        }

        int compare( int other )
        {
            return Integer.compare( start, other );
        }

        boolean add( int value, IntDiskExtendedSet ext )
        {
            int[] oldVals = getValues( ext );
            int oldCount = count;
            int pos = Arrays.binarySearch( oldVals, 0, oldCount, value );
            if( pos < 0 )
            {
                pos = -pos - 1;
                int[] newVals = oldVals;
                // A full array is doubled, or given one slot when empty, and only the part before
                // pos is copied here; the next copy shifts the tail. Example: count 4 with
                // capacity 4 and pos 1 gives length 8, copies [0], then moves [1..3] to [2..4].
                if( oldVals.length <= oldCount )
                {
                    newVals = new int[oldCount == 0 ? 1 : 2 * oldCount];
                    System.arraycopy( oldVals, 0, newVals, 0, pos );
                }
                if( oldCount > pos )
                {
                    System.arraycopy( oldVals, pos, newVals, pos + 1, oldCount - pos );
                }
                newVals[pos] = value;
                values = newVals;
                count++;
                modified = true;
                // A new smallest value becomes the page's start.
                if( pos == 0 )
                {
                    start = value;
                }
                return true;
            }
            return false;
        }

        private boolean remove( int value, IntDiskExtendedSet ext )
        {
            int[] oldVals = getValues( ext );
            int oldCount = count;
            int pos = Arrays.binarySearch( oldVals, 0, oldCount, value );
            if( pos >= 0 )
            {
                int remain = oldCount - pos - 1;
                if( remain > 0 )
                {
                    System.arraycopy( oldVals, pos + 1, oldVals, pos, remain );
                    // start changes only when the first value goes and others remain; a page
                    // emptied this way keeps its old start.
                    if( pos == 0 )
                    {
                        start = oldVals[0];
                    }
                }
                count--;
                modified = true;
                return true;
            }
            return false;
        }

        @SuppressWarnings( "JdkObsolete" )
        boolean contains( int val, IntDiskExtendedSet ext )
        {
            return Arrays.binarySearch( getValues( ext ), 0, count, val ) >= 0;
        }

        @Nonnull SetPage split()
        {
            SetPage newPage = new SetPage();
            // The upper half moves to the new page. Example: count 1025 gives middle 512, so this
            // page keeps 512 values and the new page starts at values[512] with 513.
            int middle = count / 2;
            newPage.start = values[middle];
            newPage.count = count - middle;
            // The range is count entries long, so the new array's length is the old count and
            // there is spare room after the 513 live values; any slots beyond the source array are
            // filled with zeros.
            newPage.values = Arrays.copyOfRange( values, middle, middle + count/*the old count !*/ );
            newPage.modified = true;
            count = middle;
            modified = true;
            return newPage;
        }
    }

    /**
     * Running state for the flushSave calls of one save: the next free file offset, and whether a
     * page has moved, after which every later written page moves as well.
     */
    private static class FlushState
    {

        long offset;

        boolean relocated;
    }

    public boolean insert( final Integer value )
    {
        int val = value.intValue();
        // Gives the page with the largest start not above val, or 0 when val is below every start,
        // so a new smallest value joins the first page.
        int page = findPageIndex( val );
        if( page >= 0 )
        {
            SetPage[] ps = pages;
            SetPage p = ps[page];
            if( p.add( val, this ) )
            {
                // Past 1024 values the page splits, and the upper half is inserted as the
                // following page.
                if( p.count > 1024 )
                {
                    pages = IndexNode.insertInto( ps, page + 1, p.split() );
                }
                // The result of insert comes from updateIndex, not only from whether val was new.
                return updateIndex();
            }
            return false;
        }
        SetPage p = new SetPage( val );

        // There are no pages yet, so the set starts with a single page holding only val.
        pages = new SetPage[]{ p };
        return updateIndex();
    }

    @Override
    public boolean remove( final Object value )
    {
        int val = ((Integer)value).intValue();
        int page = findPageIndex( val );
        // Pages are not merged or dropped here, even when a page becomes empty.
        if( page >= 0 && pages[page].remove( val, this ) )
        {
            return updateIndex();
        }
        return false;
    }

    @Override
    public boolean contains( final Object value )
    {
        int val = (Integer)value;
        int page = findPageIndex( val );
        if( page >= 0 )
        {
            return pages[page].contains( val, this );
        }
        return false;
    }

    @Override
    public int size()
    {
        int size = 0;
        SetPage[] ps = pages;
        for( SetPage p : ps )
        {
            // The page is loaded first, because a page read from the file reports count 0 until
            // its values are in memory.
            p.getValues( this );
            size += p.count;
        }
        return size;
    }

    @Override
    public int memorySize( int sizeOfClass )
    {
        // Rough estimate: 40 bytes for the set, 4 bytes per allocated slot of each loaded page's
        // array, and 40 bytes per page.
        int memsize = 8 + 32;

        int s = 0;
        SetPage[] ps = pages;
        for( SetPage p : ps )
        {
            if( p.values != null )
            {
                s += p.values.length;
            }
        }
        memsize += s * 4;
        memsize += ps.length * 40;
        return memsize;
    }

    private boolean updateIndex()
    {
        // With one page nothing is scheduled and the result is true. With more pages a write is
        // scheduled under the file id; the call that first draws that id from the index returns
        // true, and later calls return false.
        if( pages.length > 1 )
        {
            Integer id = fileId;
            boolean update = id == null;
            if( id == null )
            {
                id = fileId = index.get().nextId();
            }
            //noinspection SuspiciousMethodCalls
            index.get().scheduleWrite( id, this );
            return update;
        }
        return true;
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "no user input is used." )
    @Override
    public void save( final Bon bon, String fileName ) throws IOException
    {
        // The file is opened for reading and writing and is created if it is missing.
        try( FileChannel file = FileChannel.open( Paths.get( fileName ), StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE ) )
        {
            SetPage[] ps = pages;
            int size = ps.length;

            // run through all pages to update the data from the internal collection
            // this could relocate the blocks
            boolean relocate = false;
            // All reads from the file happen in this first pass, before the second pass writes
            // anything, so no page's old block is overwritten before its values are loaded.
            for( int i = 0; i < size; i++ )
            {
                SetPage p = ps[i];
                relocate = p.prepareSave( bon, file, relocate );
            }

            // run through all pages a second time and make the file persistent
            FlushState relocateFrom = new FlushState();
            for( int i = 0; i < size; i++ )
            {
                SetPage p = ps[i];
                p.flushSave( bon, file, relocateFrom );
            }
            // The header goes right after the last slot, followed by its offset as a four-byte
            // int; truncate removes any bytes left over from a longer earlier file.
            long pos = relocateFrom.offset;
            file.position( pos );
            byte[] headerBlock = bon.toBinary( ps );
            file.write( ByteBuffer.wrap( headerBlock ) );
            IOFunctions.writeInt( file, (int)pos );
            file.truncate( pos + headerBlock.length + 4L );
        }
    }

    /**
     * Gets the index of the right block.
     * <p>
     * For example if you have this layout from the pages:
     *
     * <pre>
     *
     * 0/0 0/1 0/2 1/0 1/1 1/2
     *
     * and search the value 1/1    you will get the position 3, which point to 1/0
     * and search the value 0/2.1  you will get the position 0, which point to 0/0
     * and search the value 10/1   you will get the position 5, which point to 1/2
     *
     * </pre>
     *
     * @param v the value to compare
     * @return the index for the left table
     */
    private int findPageIndex( int v )
    {
        // Example: starts [10, 50, 90] and v 60. mid 1 (50 < 60) sets low to 2, mid 2 (90 > 60)
        // sets high to 1, and the loop ends returning low - 1 = 1. For v 5, high drops to -1 and
        // the result is 0.
        SetPage[] ps = pages;
        int low = 0;
        int high = ps.length - 1;

        if( high < 0 )
        {
            return -1;
        }

        while( low <= high )
        {
            int mid = (low + high) >>> 1;
            int r = ps[mid].compare( v );

            if( r < 0 )
            {
                low = mid + 1;
            }
            else if( r > 0 )
            {
                high = mid - 1;
            }
            else
            {
                return mid; // key found
            }
        }
        return high < 0 ? 0 : low - 1;  // this is the right one
    }


    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "no user input is used." )
    private <T> T withChannel( ChannelReader<T> reader )
    {
        // Each read runs while holding a semaphore obtained for the file name and synchronized on
        // it. The channel is read-only, and any failure is logged with the file name and rethrown
        // unchecked.
        String fileName = index.get().getIndexFileName( fileId );
        try( ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore( fileName ) )
        {
            synchronized( semaphore )
            {
                try( FileChannel file = FileChannel.open( Paths.get( fileName ), StandardOpenOption.READ ) )
                {
                    return reader.read( file );
                }
                catch( Throwable exc )
                {
                    IndexSearchEngine.LOGGER.error( exc + ": with file: " + fileName );
                    throw (RuntimeException)ErrorCode.throwAny( exc );
                }
            }
        }
    }


    @Override
    @Nonnull
    public Iterator<Integer> iterator()
    {

        return new Iterator<Integer>()
        {

            // Walks the page array that was current when the iterator was created, loading each
            // page only when the walk reaches it.
            private SetPage[] pages2 = pages;

            private int pageCount = pages2.length;

            private int pageIndex2;

            private int[] values;

            private int valueCount;

            private int valueIndex;

            private Integer nextValue;

            @Override
            public boolean hasNext()
            {
                // One value is buffered in nextValue, so repeated hasNext calls do not advance.
                if( nextValue != null )
                {
                    return true;
                }

                for( ; ; )
                {
                    if( valueIndex < valueCount )
                    {
                        nextValue = values[valueIndex++];
                        return true;
                    }
                    if( pageIndex2 < pageCount )
                    {
                        SetPage page = pages2[pageIndex2++];
                        // count is read after getValues because loading is what sets it.
                        values = page.getValues( IntDiskExtendedSet.this );
                        valueCount = page.count;
                        valueIndex = 0;
                    }
                    else
                    {
                        return false;
                    }
                }
            }

            public Integer nextInteger()
            {
                if( hasNext() )
                {
                    Integer newVal = nextValue;
                    nextValue = null;
                    return newVal;
                }
                throw new NoSuchElementException();
            }

            @Override
            public Integer next()
            {
                return nextInteger();
            }
        };
    }

    @Override
    @Nonnull
    public SortedDataSeries<Integer> asSortedSeries()
    {
        // Gives the values in descending order, last page first, and returns null after the
        // smallest value.
        return new SortedDataSeries<Integer>()
        {

            private SetPage[] pages2 = pages;

            private int pageIndex2 = pages2.length - 1;

            private int[] values;

            private int valueIndex;

            public Integer nextInteger()
            {
                // Loops so that empty pages are skipped.
                while( valueIndex <= 0 )
                {
                    if( pageIndex2 >= 0 )
                    {
                        SetPage page = pages2[pageIndex2--];
                        values = page.getValues( IntDiskExtendedSet.this );
                        valueIndex = page.count;
                    }
                    else
                    {
                        return null;
                    }
                }
                return values[--valueIndex];
            }

            @Override
            public Integer next()
            {
                return nextInteger();
            }
        };
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public boolean add( Integer value )
    {
        // Same as insert, including its updateIndex-based return value.
        return insert( value );
    }

    @FunctionalInterface
    private interface ChannelReader<T>
    {

        T read( FileChannel channel ) throws IOException;
    }
}
