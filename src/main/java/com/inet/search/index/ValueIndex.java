/*
 * Holds the leaf level of an index tree. Each sorted key, kept by the IndexNode superclass, maps
 * to either a single id or a ValueSet of ids, stored in the index-aligned values array. add2 and
 * remove keep keys and values in step: a second distinct id turns a bare id into a set, and a set
 * that becomes empty is dropped together with its key. write and the stream constructor encode
 * values in one of three layouts chosen by the node type char 'L', 'A' or 'S'. cachedSize memoizes
 * the memory estimate, and every mutation resets it to 0.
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
 * Node within a IndexTree that store the data values.
 * 
 * @param <ID>
 *            the type of the unique identifier
 */
class ValueIndex<ID> extends IndexNode<ID>
{
  /**
   * holder of the data values. can be: IntArrayBucket, ValueList, IntDiskExtendedSet, DiskExtendedSet or ID object.
   */
  private Object @Nonnull [] values;

  /**
   * Kept as a weak reference and handed on to every IntDiskExtendedSet and DiskExtendedSet this
   * node creates.
   */
  @Nonnull
  private final WeakReference<IndexTree<ID>> tree;

  /**
   * Element type of this IndexTree.
   */
  private final IdType<?> idType;

  /**
   * Memoized result of getSizeInMemory; 0 means not yet computed, and add2 and remove reset it to
   * 0 on every change.
   */
  private int cachedSize;

  /**
   * Create the initial value node.
   *
   * @param tree the WeakReference of the IndexTree.
   * @param idType the element type
   */
  ValueIndex( WeakReference<IndexTree<ID>> tree, IdType<?> idType )
  {
    // Starts with empty keys and values; both arrays must always have equal length because
    // values[i] belongs to key i.
    this( tree, new Object[0], new Object[0], idType );
  }

  /**
   * Used by split; the given key and value arrays are taken as they are, without copying.
   */
  private ValueIndex( WeakReference<IndexTree<ID>> tree, Object @Nonnull [] keys, Object @Nonnull [] values, IdType<?> idType )
  {
    super( keys );
    this.values = values;
    this.tree = tree;
    this.idType = idType;
  }

  /**
   * CTor to read from a InputStream;
   *
   * @param tree the WeakReference of the IndexTree.
   * @param bon the bon to use
   * @param in the stream to read from
   * @param element the element type
   * @param pathElement the key type of the base class
   * @param nodeType the type of nodes
   * @throws IOException if there is a problem with the underlying stream
   */
  ValueIndex( @Nonnull WeakReference<IndexTree<ID>> tree, Bon bon, InputStream in, IdType<?> element, Class<?> pathElement, int nodeType ) throws IOException
  {
    // The superclass reads the keys first, so the stream must hold the keys before the values,
    // matching write, which calls super.write before writing the values.
    super( bon, in, pathElement );
    this.tree = tree;
    this.idType = element;
    Class<?> type = element.getType();
    Object[] arrays;
    switch( nodeType )
    {
      case 'L':
        // In the 'L' layout every entry was written as a list; lists of size one are unwrapped
        // back to the bare id because add2 treats any non-ValueSet entry as a single id.
        arrays = values = bon.fromBinary( in, Object[].class, new JsonParameterizedType( ValueList.class, type ) );
        for( int i = 0, n = arrays.length; i < n; i++ )
        {
          ValueList<?> list = (ValueList<?>)arrays[i];
          if( list.size() == 1 )
          {
            arrays[i] = list.getFirst();
          }
        }
        break;
      case 'A':
        arrays = values = bon.fromBinary( in, Object[].class, int[].class );
        for( int i = 0, n = arrays.length; i < n; i++ )
        {
          final int[] set = (int[])arrays[i];
          // For example, {7} becomes the boxed Integer 7 and {3, 9} becomes an IntArrayBucket.
          arrays[i] = set.length == 1 ? set[0] : new IntArrayBucket( set );
        }
        break;
      case 'S':
        // save types: 1 = single id, 2 = set stored inline, 3 = id of a set stored separately
        byte[] saveTypes = bon.fromBinary( in, byte[].class );
        final boolean integerType = type == Integer.class;
        // Integer ids are decoded into primitive int arrays; other id types use the array class of
        // the element type.
        final Class<?> arrayType = integerType ? int[].class : type.arrayType();

        // Bon sees only Object for each slot, so the resolver takes the real slot type from
        // saveTypes: the id type for 1, an array for 2 and an Integer file id for 3.
        JsonTypeResolver map = new JsonTypeResolver()
        {
          @Override
          protected Type getArrayValueType( Object[] instance, int index, Type valueType )
          {
            if( valueType == Object.class )
            {
              switch( saveTypes[index] )
              {
                case 1:
                  return type;
                case 2:
                  return arrayType;
                case 3:
                  return Integer.class;
              }
            }
            return valueType;
          }
        };
        arrays = values = (Object[])bon.fromBinary( in, Object[].class, null, map );
        // Turns the decoded slots into sets: type 2 wraps the inline array, type 3 rebuilds the
        // set from its file id through bon, and type 1 keeps the bare id.
        for( int i = 0, n = arrays.length; i < n; i++ )
        {
          switch( saveTypes[i] )
          {
            case 2:
              arrays[i] = integerType ? new IntDiskExtendedSet( (WeakReference)tree, (int[])arrays[i] ) : new DiskExtendedSet<ID>( tree, (Object[])arrays[i] );
              break;
            case 1:
              break;
            case 3:
              arrays[i] = integerType ? new IntDiskExtendedSet( (WeakReference)tree, bon, (Integer)arrays[i] ) : new DiskExtendedSet<ID>( tree, bon, (Integer)arrays[i], type );
              break;
            default:
              throw new IOException( "Unknown save type: " + saveTypes[i] );
          }
        }
        break;
      default:
        throw new IOException( "Unknown node type: " + nodeType );
    }
  }

  @Override
  boolean isFull()
  {
    // Returns false regardless of how many entries the node holds.
    return false;
  }

  @Override
  void write( Bon bon, OutputStream out ) throws IOException
  {
    int numValues = values.length;

    Object[] arrays = values;
    Object[] valuesToSave = new Object[numValues];
    // The layout comes from idType, not from the classes of the stored values, so it has to agree
    // with the set types add2 creates for the same idType.
    char mode = idType.getNodeType();
    out.write( mode );
    super.write( bon, out );
    switch( mode )
    {
      case 'L':
        // simple list
        for( int i = 0; i < numValues; i++ )
        {
          Object array = arrays[i];
          if( array.getClass() == ValueList.class )
          {
            valuesToSave[i] = array;
          }
          else
          {
            // A single id is wrapped in a one-element array; the reader unwraps lists of size one
            // again.
            valuesToSave[i] = new Object[]{ array };
          }
        }
        break;
      case 'A':
        // no boxing
        for( int i = 0; i < numValues; i++ )
        {
          Object array = arrays[i];
          if( array.getClass() == IntArrayBucket.class )
          {
            valuesToSave[i] = array;
          }
          else if( array.getClass() == ValueList.class )
          {
            // Entries are sorted before saving, so the int array that is read back has ascending
            // order.
            Object[] arr = ((ValueList<?>)array).toArray();
            Arrays.sort( arr );
            valuesToSave[i] = arr;
          }
          else
          {
            valuesToSave[i] = new Object[]{ array };
          }
        }
        break;
      case 'S':
        byte[] saveTypes = new byte[numValues];
        for( int i = 0; i < numValues; i++ )
        {
          Object array = arrays[i];
          // A set without a file id is saved inline as type 2; otherwise only its file id is
          // saved, as type 3.
          if( array.getClass() == DiskExtendedSet.class )
          {
            @SuppressWarnings( "unchecked" )
            DiskExtendedSet<ID> hash = (DiskExtendedSet<ID>)array;
            Integer fileId = hash.getFileId();
            if( fileId == null )
            {
              saveTypes[i] = 2;
              valuesToSave[i] = hash.getValues();
            }
            else
            {
              saveTypes[i] = 3;
              valuesToSave[i] = fileId;
            }
          }
          else if( array.getClass() == IntDiskExtendedSet.class )
          {
            IntDiskExtendedSet hash = (IntDiskExtendedSet)array;
            Integer fileId = hash.getFileId();
            if( fileId == null )
            {
              saveTypes[i] = 2;
              valuesToSave[i] = hash.toArray();
            }
            else
            {
              saveTypes[i] = 3;
              valuesToSave[i] = fileId;
            }
          }
          else
          {
            valuesToSave[i] = array;
            saveTypes[i] = 1;
          }
        }
        // saveTypes must precede the values because the reader needs them to resolve each slot
        // type while decoding.
        bon.toBinary( saveTypes, out );
        break;
    }
    bon.toBinary( valuesToSave, out );
  }

  /**
   * {@inheritDoc}
   * <p>
   * Add the id to this node.
   */
  @SuppressWarnings( { "unchecked", "rawtypes" } )
  @Nonnull
  @Override
  ChangeResult add2( @Nonnull Object id, @Nullable Comparable<?> fileKey )
  {
    // A negative result encodes the insertion point: -3 means the key is absent and belongs at
    // position 2.
    int index = findKey( fileKey );
    if( index < 0 )
    {
      index = -index - 1;
      // Key and value are inserted at the same index to keep both arrays aligned.
      insertKey( index, fileKey );
      // need to insert
      Object[] newArrays = insertAt( values, index, id );
      values = newArrays;
      cachedSize = 0;
      return ChangeResult.Changed;
    }

    Object array = values[index];
    if( array instanceof ValueSet )
    {
      if( ((ValueSet)array).add( id ) )
      {
        cachedSize = 0;
        return ChangeResult.Changed;
      }
      return ChangeResult.NoChanges;
    }
    // A second distinct id under an existing key turns the slot into a set: IntArrayBucket for
    // 'A', a disk-extended set for 'S' (the int variant for Integer ids), and a ValueList
    // otherwise.
    if( array.equals( id ) )
    {
      return ChangeResult.NoChanges;
    }
    // fill the data list with one more id
    ValueSet dataList;
    switch( idType.getNodeType() )
    {
      case 'A':
        dataList = new IntArrayBucket();
        break;
      case 'S':
        if( idType.getType() == Integer.class )
        {
          dataList = new IntDiskExtendedSet( (WeakReference)tree );
        }
        else
        {
          dataList = new DiskExtendedSet<>( tree );
        }
        break;
      default:
        dataList = new ValueList<>();
        break;
    }
    // The existing id is added first, then the new one.
    dataList.add( array );
    dataList.add( id );
    values[index] = dataList;
    cachedSize = 0;
    return ChangeResult.Changed;
  }

  /**
   * {@inheritDoc}
   * <p>
   * remove the id from this node.
   */
  @Nonnull
  @Override
  ChangeResult remove( @Nonnull Object id, @Nullable Comparable<?> fileKey )
  {
    int index = findKey( fileKey );
    if( index >= 0 )
    {
      Object array = values[index];
      if( array instanceof ValueSet )
      {
        ValueSet<?> dataList = (ValueSet<?>)array;
        if( !dataList.remove( id ) )
        {
          return ChangeResult.NoChanges;
        }
        // A set that still holds ids stays in place; an emptied set is dropped with its key, so no
        // empty set remains in the node.
        if( dataList.size() > 0 )
        {
          cachedSize = 0;
          return ChangeResult.Changed;
        }
        // last element of this list is removed. Remove all
        removeKey( index );
        values = removeAt( values, index );
      }
      else if( array.equals( id ) )
      {
        removeKey( index );
        values = removeAt( values, index );
      }
      else
      {
        return ChangeResult.NoChanges;
      }
      cachedSize = 0;
      return ChangeResult.Changed;
    }
    return ChangeResult.NoChanges;
  }

  @Override
  boolean matchRange( int start, int end, Object value, SearchCondition condition, SearchResultHolder<?> searchResult, String column, String provider )
  {
    // Scans positions start to end - 1. Null keys are passed on only for Equals and Unequals and
    // skipped for every other operator. The match flag is true only when key and value are equal,
    // and a false return from addObject stops the scan and is passed back.
    for( int i = start; i < end; i++ )
    {
      Object keyValue = getKey( i );
      if( keyValue == null )
      {
        switch( condition.getOperator() )
        {
          case Equals:
          case Unequals:
            break;
          default:
            continue;
        }
      }
      boolean match = Objects.equals( keyValue, value );
      if( !searchResult.addObject( values[i], match, column, provider, condition ) )
      {
        return false;
      }
    }
    return true;
  }

  @Override
  boolean matchAll( SearchResultHolder<?> searchResult, String column, SearchCondition condition )
  {
    for( int i = 0; i < values.length; i++ )
    {
      Object keyValue = getKey( i );
      // Null and empty-string keys are skipped; every other entry is reported as a match with an
      // empty provider.
      if( keyValue != null && !"".equals( keyValue ) )
      {
        if( !searchResult.addObject( values[i], true, column, "", condition ) )
        {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  int length()
  {
    return values.length;
  }

  @Override
  SplitResult split()
  {
    SplitResult result = new SplitResult();

    // The left half gets the rounded-down half: 5 entries give 2 left and 3 right, and splitKey is
    // the last key of the left node.
    int length = values.length / 2;
    Object[] newKeys = copyKeys( 0, length );
    result.left = new ValueIndex<>( tree, newKeys, Arrays.copyOfRange( values, 0, length ), idType );
    result.right = new ValueIndex<>( tree, copyKeys( length, values.length ), Arrays.copyOfRange( values, length, values.length ), idType );
    result.splitKey = newKeys[newKeys.length - 1];
    return result;
  }

  Object getValue( int index )
  {
    return values[index];
  }

  /**
   * {@inheritDoc}
   * <p>
   * Add estimated value.
   */
  @Override
  public long getSizeInMemory()
  {
    int s = cachedSize;
    if( s > 0 )
    {
      // A positive cached value is returned as is; a change made since the last call has reset it
      // to 0.
      return s;
    }
    // super + array to values
    s = (int)super.getSizeInMemory() + 32 + values.length * 4;
    // add the size of every value holder
    int valueSize = MemorySize.getSizeOfClass( idType.getType() );
    for( int i = 0; i < values.length; i++ )
    {
      Object value = values[i];
      // IntArrayBucket is itself a ValueSet, so it must be checked first; it is estimated at 32
      // bytes plus 4 per int instead of through sizeInMemory.
      if( value instanceof IntArrayBucket )
      {
        s += 32 + ((IntArrayBucket)value).size() * 4;
      }
      else if( value instanceof ValueSet )
      {
        s += ((ValueSet<?>)value).sizeInMemory( valueSize );
      }
      else
      {
        // A bare id costs the class size of the id type.
        s += valueSize;
      }
    }
    cachedSize = s;
    return s;
  }

  @Override
  void dump( PrintStream stream, String prefix ) throws IOException
  {
    try
    {
      for( int i = 0, n = values.length; i < n; i++ )
      {
        Object key = getKey( i );
        Object value = values[i];
        stream.print( prefix );
        stream.print( key );
        stream.print( ": " );
        if( value instanceof ValueSet )
        {
          ValueSet<?> fileIdList = (ValueSet<?>)value;
          // Each id in a set is printed followed by a comma.
          for( Iterator<?> iterator = fileIdList.iterator(); iterator.hasNext(); )
          {
            Object fileId = iterator.next();
            stream.print( fileId );
            stream.print( ',' );
          }
          stream.println();
        }
        else
        {
          stream.println( value );
        }
      }
    }
    catch( Throwable th )
    {
      // Any Throwable is printed to the same stream instead of being propagated.
      th.printStackTrace( stream );
    }
  }

}
