/*
 * Holds the ids stored under each sorted key in one leaf of the index tree, and converts them to
 * and from binary in one of three layouts chosen by the id type's node type. Each cell holds
 * either a single bare id or a ValueCollection, and it sits at the same index as its key in the
 * inherited key array. Insert and remove find the key by binary search and change both arrays at
 * that index. A key's cell becomes a collection when a second distinct id arrives, and the key is
 * dropped when its last id leaves. Every change resets the cached memory estimate. writeTo emits
 * the node type character, the inherited keys, an optional type byte array, then the values, in
 * the order the deserializing constructor reads them back.
 */
package com.inet.search.index;

import com.inet.cache.MemorySize;
import com.inet.lib.json.Bon;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.json.JsonTypeResolver;
import com.inet.search.command.SearchCondition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains the real values of the tree data<br>
 * Depending on the node type of the id type, the values are serialized as:<br>
 * <ul>
 * <li>'A': int arrays, read as {@link SortedIntSet} or as a single Integer</li>
 * <li>'L': {@link HashIdSet} values, sets with a single element are read as that element</li>
 * <li>'S': a type byte array followed by single ids, id arrays or file positions of a {@link DiskExtendedSet}</li>
 * </ul>
 *
 * @param <ID> type of id
 */
class LeafNode<ID> extends IndexNode<ID>
{

    /**
     * Parallel to the inherited key array: a cell is a bare id (or a boxed Integer) when its key
     * has one id, otherwise a ValueCollection.
     */
    @SuppressWarnings("null")
    @Nonnull
    private Object[] values;

    /**
     * Owning index, handed to every disk-extended set created here and to both halves on split.
     */
    @Nonnull
    private final WeakReference<FileBackedTagIndex<ID>> treeRef;

    /**
     * Its node type character ('A', 'L' or 'S') selects both the binary layout and the collection
     * class used for multi-id cells.
     */
    private final IdType<?> idType;

    /**
     * Memory estimate from getSizeInMemory; zero means it is not computed yet.
     */
    private int cachedSize;

    /**
     * Create an empty leaf
     *
     * @param treeRef container of this leaf
     * @param idType type of the id
     */
    LeafNode( WeakReference<FileBackedTagIndex<ID>> treeRef, IdType<?> idType )
    {
        this( treeRef, new Object[0], new Object[0], idType );
    }

    /**
     * Used by split; the given key and value arrays become this leaf's arrays and must have equal
     * length.
     */
    private LeafNode( WeakReference<FileBackedTagIndex<ID>> treeRef, @Nonnull Object[] data, @Nonnull Object[] values, IdType<?> idType )
    {
        super( data );
        this.values = values;
        this.treeRef = treeRef;
        this.idType = idType;
    }

    /**
     * Deserialize a existing leaf
     *
     * @param treeRef container of this leaf
     * @param bon bon to deserialize
     * @param in inputs stream
     * @param idType type of the id
     * @param dataType the type of the data keys
     * @param nodeType type of the node
     * @throws IOException if reading fails or the node type or a save type is unknown
     */
    @SuppressWarnings({"resource", "hiding"})
    LeafNode( @Nonnull WeakReference<FileBackedTagIndex<ID>> treeRef, Bon bon, InputStream in, IdType<?> idType, Class<?> dataType, int nodeType ) throws IOException
    {
        super( bon, in, dataType );
        this.treeRef = treeRef;
        this.idType = idType;
        final Class<?> idClass = idType.getType();

        switch( nodeType )
        {
            case 'A':
                // Every cell arrives as an int array; a one-element array becomes a bare Integer,
                // so [9] reads as 9, while [3,4] becomes a SortedIntSet.
                values = bon.fromBinary( in, Object[].class, int[].class );
                for( int i = 0, values2Length = values.length; i < values2Length; i++ )
                {
                    int[] arry = (int[])values[i];
                    values[i] = arry.length == 1 ? Integer.valueOf( arry[0] ) : new SortedIntSet( arry );
                }
                break;
            case 'L':
                // Cells arrive as HashIdSets of the id class; writeTo wraps bare ids in
                // one-element arrays, and those are collapsed back to the bare id here.
                values = bon.fromBinary( in, Object[].class, new JsonParameterizedType( HashIdSet.class, idClass ) );
                for( int i = 0, values2Length = values.length; i < values2Length; i++ )
                {
                    @SuppressWarnings("unchecked")
                    HashIdSet<ID> set = (HashIdSet<ID>)values[i];
                    if( set.size() == 1 )
                    {
                        values[i] = set.firstValue();
                    }
                }
                break;
            case 'S':
                // One type code per cell, written by writeTo before the values: 1 bare id, 2
                // inline id array, 3 stored file id.
                byte[] type = bon.fromBinary( in, byte[].class );
                boolean idIntType = idClass == Integer.class;
                Class<?> idArrayType = idIntType ? int[].class : idClass.arrayType();
                @SuppressWarnings("serial")
                JsonTypeResolver typeResolver = new JsonTypeResolver()
                {

                    // Gives the binary reader the concrete type of each Object cell from its type
                    // code; unknown codes keep the default and are rejected after reading.
                    @Override
                    protected Type getArrayValueType( Object[] array, int index, Type defaultType )
                    {
                        if( defaultType == Object.class )
                        {
                            switch(type[index])
                            {
                                case 1:
                                    return idClass;
                                case 2:
                                    return idArrayType;
                                case 3:
                                    return Integer.class;
                            }
                        }
                        return defaultType;
                    }
                };
                values = bon.fromBinary( in, Object[].class, null, typeResolver );
                for( int i = 0, values2Length = values.length; i < values2Length; i++ )
                {
                    switch(type[i])
                    {
                        case 1: // value is not a collection
                            continue;
                        case 2: // value is a collections array
                            // An inline array becomes a disk-extended set over those ids, using
                            // the int variant when ids are Integers.
                            values[i] = idIntType ? new IntDiskExtendedSet( (WeakReference<FileBackedTagIndex<Integer>>)(WeakReference)treeRef, (int[])values[i] ) : new DiskExtendedSet<ID>( treeRef, (Object[])values[i] );
                            continue;
                        case 3: // value is collections array position
                            // Only a file id was stored, so the set is built from it together with
                            // bon and the owning index.
                            values[i] = idIntType ? new IntDiskExtendedSet( (WeakReference<FileBackedTagIndex<Integer>>)(WeakReference)treeRef, bon, (Integer)values[i] ) : new DiskExtendedSet<ID>( treeRef, bon, (Integer)values[i], idClass );
                            continue;

                    }
                    // Reached for any code other than 1, 2 or 3, because every handled code
                    // continues the loop.
                    throw new IOException( "Unknown save type: " + type[i] );
                }
                break;
            default:
                throw new IOException( "Unknown node type: " + nodeType );
        }
    }

    @Override
    boolean isBranch()
    {
        return false;
    }

    @SuppressWarnings("resource")
    @Override
    void writeTo( Bon bon, OutputStream outputStream ) throws IOException
    {
        int len = values.length;
        Object[] values = this.values;
        Object[] values2 = new Object[len];
        // The node type goes out as a single byte before the inherited keys.
        char nodeType = idType.getNodeType();
        outputStream.write( nodeType );
        super.writeTo( bon, outputStream );
        switch( nodeType )
        {
            case 'A':
                // The constructor reads every 'A' cell as an int array: sets are written as their
                // elements (HashIdSet elements sorted first), and a bare id as a one-element
                // array.
                for( int i = 0; i < len; i++ )
                {
                    Object object = values[i];
                    if( object.getClass() == SortedIntSet.class )
                    {
                        values2[i] = object;
                    }
                    else if( object.getClass() == HashIdSet.class )
                    {
                        Object[] objArray = ((HashIdSet<?>)object).toArray();
                        Arrays.sort( objArray );
                        values2[i] = objArray;
                    }
                    else
                    {
                        values2[i] = new Object[]{object};
                    }
                }
                break;
            case 'L':
                // Bare ids are wrapped so every 'L' cell is written as a collection.
                for( int i = 0; i < len; i++ )
                {
                    Object object = values[i];
                    if( object.getClass() == HashIdSet.class )
                    {
                        values2[i] = object;
                    }
                    else
                    {
                        values2[i] = new Object[]{object};
                    }
                }
                break;
            case 'S':
                // A disk-extended set with no file id is written inline with code 2; one with a
                // file id is written as just that number with code 3.
                byte[] types = new byte[len];
                for( int i = 0; i < len; i++ )
                {
                    Object object = values[i];
                    if( object.getClass() == DiskExtendedSet.class )
                    {
                        @SuppressWarnings("unchecked")
                        DiskExtendedSet<ID> set = (DiskExtendedSet<ID>)object;
                        Integer fileId = set.getFileId();
                        if( fileId == null )
                        {
                            types[i] = 2;
                            values2[i] = set.getValues2();
                        }
                        else
                        {
                            types[i] = 3;
                            values2[i] = fileId;
                        }
                    }
                    else if( object.getClass() == IntDiskExtendedSet.class )
                    {
                        IntDiskExtendedSet set = (IntDiskExtendedSet)object;
                        Integer fileId = set.getFileId();
                        if( fileId == null )
                        {
                            types[i] = 2;
                            values2[i] = set.getValues2();
                        }
                        else
                        {
                            types[i] = 3;
                            values2[i] = fileId;
                        }
                    }
                    else
                    {
                        values2[i] = object;
                        types[i] = 1;
                    }
                }
                // The codes must precede the values because the constructor needs them to resolve
                // the values' types.
                bon.toBinary( types, outputStream );
                break;
        }
        bon.toBinary( values2, outputStream );
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    @Override
    NodeChangeState insert( @Nonnull Object id, @Nullable Comparable<?> value )
    {
        // binarySearch works on the inherited keys; a miss returns -(insertion point)-1, so -3
        // becomes index 2.
        int idx = binarySearch( value );
        if( idx < 0 )
        {
            idx = -idx - 1;
            // The key and its bare id go in at the same index so both arrays stay aligned.
            insertAt( idx, value );
            values = insertInto( values, idx, id );
            cachedSize = 0;
            return NodeChangeState.Changed;
        }
        Object obj = values[idx];
        if( obj instanceof ValueCollection)
        {
            // add returns false for an id already present, which leaves the cell and the cached
            // size unchanged.
            if( ((ValueCollection<ID>)obj).add( (ID)id ) )
            {
                cachedSize = 0;
                return NodeChangeState.Changed;
            }
            return NodeChangeState.NoChanges;
        }
        else if( obj.equals( id ) )
            return NodeChangeState.NoChanges;
        // A second distinct id under an existing key turns the cell into a collection chosen by
        // node type. For example, under 'A', a cell holding 5 that receives 7 becomes a
        // SortedIntSet {5,7}.
        ValueCollection set;
        switch(idType.getNodeType())
        {
            case 'A':
                set = new SortedIntSet();
                break;
            case 'S':
                boolean idIntType = idType.getType() == Integer.class;
                set = idIntType ? new IntDiskExtendedSet( (WeakReference<FileBackedTagIndex<Integer>>)(WeakReference)treeRef ) : new DiskExtendedSet<ID>( treeRef );
                break;
            default:
                set = new HashIdSet<ID>();
        }
        set.add( obj );
        set.add( (ID)id );
        values[idx] = set;
        cachedSize = 0;
        return NodeChangeState.Changed;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    NodeChangeState remove( @Nonnull Object id, @Nullable Comparable<?> value )
    {
        // Only an exact key match can remove anything.
        int idx = binarySearch( value );
        if( idx >= 0 )
        {
            Object obj = values[idx];
            if( obj instanceof ValueCollection)
            {
                if( !((ValueCollection<?>)obj).remove( id ) )
                    return NodeChangeState.NoChanges;
                // A collection that still has ids keeps its key, even with a single id left. Only
                // an emptied collection removes the key and cell together.
                if( ((ValueCollection<?>)obj).size() > 0 )
                {
                    cachedSize = 0;
                    return NodeChangeState.Changed;
                }
                removeAt( idx );
                values = removeFrom( values, idx );
            }
            else if( obj.equals( id ) )
            {
                removeAt( idx );
                values = removeFrom( values, idx );
            }
            else
                return NodeChangeState.NoChanges;
            cachedSize = 0;
            return NodeChangeState.Changed;
        }
        return NodeChangeState.NoChanges;
    }

    @Override
    boolean searchRange( int from, int to, Object value, SearchCondition cond, SearchResultHolder<?> result, String attrName, String token )
    {
        // Scans the half-open index range [from, to).
        for( ; from < to; from++ )
        {
            Object compareValue = valueAt( from );
            if( compareValue == null )
            {
                // Null keys take part only in Equals and Unequals; every other operator skips
                // them.
                switch(cond.getOperator())
                {
                    case Equals:
                    case Unequals:
                        break;
                    default:
                        continue;
                }
            }
            // selected tells the holder whether the key equals the searched value. A false return
            // from addObject stops the scan and is passed up.
            boolean selected = Objects.equals( compareValue, value );
            if( !result.addObject( values[from], selected, attrName, token, cond ) )
                return false;
        }
        return true;
    }

    @Override
    boolean searchAll( SearchResultHolder<?> result, String keyName, SearchCondition cond )
    {
        for( int i = 0; i < values.length; i++ )
        {
            Object compareValue = valueAt( i );
            // Null and empty-string keys are skipped; every other cell is added as selected with
            // an empty token.
            if( compareValue == null || "".equals( compareValue ) )
                continue;
            if( !result.addObject( values[i], true, keyName, "", cond ) )
                return false;
        }
        return true;
    }

    @Override
    int size2()
    {
        return values.length;
    }

    @Override
    IndexUpdate split()
    {
        IndexUpdate content = new IndexUpdate();
        // The left half gets the floor of half the cells, so 5 cells split 2 and 3. The leaf needs
        // at least two entries so the left half has a last key to use as the separator.
        int len = values.length / 2;
        Object[] leftValues = copyRange( 0, len );
        content.first = new LeafNode<>( treeRef, leftValues, Arrays.copyOfRange( values, 0, len ), idType );
        content.second = new LeafNode<>( treeRef, copyRange( len, values.length ), Arrays.copyOfRange( values, len, values.length ), idType );
        content.data = leftValues[leftValues.length - 1];
        return content;
    }

    /**
     * Gets the Value from position idx
     *
     * @param idx index of data to get
     * @return the Value
     */
    Object getValue( int idx )
    {
        // Returns the raw cell, which is either a bare id or a ValueCollection.
        return values[idx];
    }

    @Override
    public long getSizeInMemory()
    {
        int size = cachedSize;
        // A positive cached value is reused; any change resets it to zero, which forces a recount.
        if( size > 0 )
        {
            return size;
        }
        // Fixed overhead of 32 plus 4 per cell reference. Then 4 per int plus 32 for a
        // SortedIntSet, the collection's own estimate for other sets, and the id class size for a
        // bare id. For example, a SortedIntSet of 3 adds 44.
        size = (int)super.getSizeInMemory() + 32;
        Object[] values2 = values;
        size += values2.length * 4;
        int idSize = MemorySize.getSizeOfClass( idType.getType() );
        for( int i = 0; i < values2.length; i++ )
        {
            Object object = values2[i];
            if( object instanceof SortedIntSet )
            {
                size += ((SortedIntSet)object).size() * 4 + 32;
            }
            else if( object instanceof ValueCollection)
            {
                size += ((ValueCollection<?>)object).memorySize( idSize );
            }
            else
            {
                size += idSize;
            }
        }
        cachedSize = size;
        return size;
    }

    @SuppressWarnings("resource")
    @Override
    void dump( PrintStream out, String indent ) throws IOException
    {
        try
        {
            // Prints each key followed by its ids, comma-separated for collections.
            for( int k = 0, l = values.length; k < l; k++ )
            {
                Object value2Data = valueAt( k );
                Object value = values[k];
                out.print( indent );
                out.print( value2Data );
                out.print( ": " );
                if( value instanceof ValueCollection)
                {
                    for( Iterator<?> it = ((ValueCollection<?>)value).iterator(); it.hasNext(); )
                    {
                        Object object = it.next();
                        out.print( object );
                        out.print( ',' );
                    }
                    out.println();
                }
                else
                {
                    out.println( value );
                }
            }
        }
        catch( Throwable t )
        {
            // Any failure is printed to the same stream instead of propagating, so the dump ends
            // early without throwing.
            t.printStackTrace( out );
        }
    }
}
