package com.inet.search.index;

import com.inet.lib.json.Bon;
import com.inet.search.index.dataseries.SortedDataSeries;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * The ids of one value of a leaf, kept sorted; the generic twin of {@link IntDiskExtendedSet} for Comparable ids. A
 * small set is written inline with its leaf. A set that grows beyond {@link #MAX_INLINE} ids gets a file of its own,
 * and the leaf keeps only the id of that file; after a restart the ids are read from it at the first access.
 *
 * @param <ID> id data type, must be Comparable
 */
class DiskExtendedSet<ID> implements ValueCollection<ID>, Persistable
{
    /**
     * The most ids that are written inline with the leaf.
     */
    static final int MAX_INLINE = 1024;

    @Nonnull
    private final WeakReference<FileBackedTagIndex<ID>> index;

    /**
     * The id of the file of this set, null while it is written inline.
     */
    @Nullable
    private Integer fileId;

    /**
     * Sorted ids from 0 to count; null until they are read from the file.
     */
    private Object[] values;

    private int count;

    private Bon bon;

    private Class<?> idClass;

    /**
     * Create an empty set.
     *
     * @param index the tag index of the leaf
     */
    DiskExtendedSet( @Nonnull WeakReference<FileBackedTagIndex<ID>> index )
    {
        this( index, new Object[0] );
    }

    /**
     * Create a set from its inline ids.
     *
     * @param index the tag index of the leaf
     * @param values the sorted ids, the array is taken over
     */
    DiskExtendedSet( @Nonnull WeakReference<FileBackedTagIndex<ID>> index, @Nonnull Object[] values )
    {
        this.index = index;
        this.values = values;
        this.count = values.length;
    }

    /**
     * Create a set whose ids are in a file of its own; they are read at the first access.
     *
     * @param index the tag index of the leaf
     * @param bon to read the file
     * @param fileId the id of the file
     * @param idClass the class of the ids
     */
    DiskExtendedSet( @Nonnull WeakReference<FileBackedTagIndex<ID>> index, @Nonnull Bon bon, @Nonnull Integer fileId,
                     @Nonnull Class<?> idClass )
    {
        this.index = index;
        this.bon = bon;
        this.fileId = fileId;
        this.idClass = idClass;
    }

    /**
     * @return the id of the file of this set, or null if it is written inline
     */
    @Nullable
    Integer getFileId()
    {
        return fileId;
    }

    /**
     * @return a copy of the sorted ids
     */
    @Nonnull
    synchronized Object[] getValues2()
    {
        return Arrays.copyOf( values(), count );
    }

    /**
     * The ids, read from the file if needed. A file that can't be read is reported, which starts a reindex, and the
     * set acts as empty.
     *
     * @return the array of the ids, valid up to count
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "no user input is used." )
    private synchronized Object[] values()
    {
        if( values == null )
        {
            FileBackedTagIndex<ID> tagIndex = index.get();
            try
            {
                values = (Object[])bon.fromBinary( Files.readAllBytes( Paths.get( tagIndex.getIndexFileName( fileId ) ) ), idClass.arrayType() );
            }
            catch( Throwable exc )
            {
                IndexSearchEngine.LOGGER.error( exc );
                tagIndex.reportError( exc );
                values = new Object[0];
            }
            count = values.length;
        }
        return values;
    }

    @Override
    public synchronized boolean add( ID id )
    {
        Object[] array = values();
        int pos = Arrays.binarySearch( array, 0, count, id );
        if( pos >= 0 )
        {
            return false;
        }
        pos = -pos - 1;
        if( count == array.length )
        {
            array = values = Arrays.copyOf( array, count * 2 + 2 );
        }
        System.arraycopy( array, pos, array, pos + 1, count - pos );
        array[pos] = id;
        count++;
        changed();
        return true;
    }

    @Override
    public synchronized boolean remove( Object id )
    {
        Object[] array = values();
        int pos = Arrays.binarySearch( array, 0, count, id );
        if( pos < 0 )
        {
            return false;
        }
        System.arraycopy( array, pos + 1, array, pos, count - pos - 1 );
        array[--count] = null;
        changed();
        return true;
    }

    /**
     * A set that has grown too large for its leaf gets a file; a set with a file is written again.
     */
    private void changed()
    {
        if( fileId == null && count > MAX_INLINE )
        {
            fileId = index.get().nextId();
        }
        if( fileId != null )
        {
            index.get().scheduleWrite( fileId, this );
        }
    }

    @Override
    public synchronized boolean contains( Object id )
    {
        return Arrays.binarySearch( values(), 0, count, id ) >= 0;
    }

    @Override
    public synchronized int size()
    {
        values();
        return count;
    }

    @Override
    public int memorySize( int sizeOfClass )
    {
        // ids that are still in the file take no memory
        return values == null ? 32 : count * (sizeOfClass + 4) + 32;
    }

    @Override
    @Nonnull
    public synchronized Iterator<ID> iterator()
    {
        Object[] array = getValues2();
        return new Iterator<ID>()
        {
            private int pos;

            @Override
            public boolean hasNext()
            {
                return pos < array.length;
            }

            @SuppressWarnings( "unchecked" )
            @Override
            public ID next()
            {
                if( !hasNext() )
                {
                    throw new NoSuchElementException();
                }
                return (ID)array[pos++];
            }
        };
    }

    /**
     * The ids from the largest to the smallest.
     */
    @Override
    @Nonnull
    public synchronized SortedDataSeries<ID> asSortedSeries()
    {
        Object[] array = getValues2();
        return new SortedDataSeries<ID>()
        {
            private int pos = array.length;

            @SuppressWarnings( "unchecked" )
            @Override
            public ID next()
            {
                return pos > 0 ? (ID)array[--pos] : null;
            }
        };
    }

    /**
     * Write the ids into the file of this set.
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "no user input is used." )
    @Override
    public void save( @Nonnull Bon bon, @Nonnull String file ) throws IOException
    {
        Files.write( Paths.get( file ), bon.toBinary( getValues2() ) );
    }
}
