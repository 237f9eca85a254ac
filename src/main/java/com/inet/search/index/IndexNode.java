/*
 * Base of the index tree's nodes. It holds a key array sorted by natural order with null first,
 * and it turns a search condition into a range of positions that the subclass's searchRange then
 * visits: children in a branch, entries in a leaf. Subclasses supply insert, remove, split, size
 * and search, and they write a type marker before the keys this class serializes. The key array is
 * never edited in place; insertAt and removeAt replace it with copies. A nested iterator walks the
 * tree depth first with a stack of cursors and yields keys, ids or key-to-ids entries that pass a
 * filter.
 */
package com.inet.search.index;

import com.inet.cache.MemorySize;
import com.inet.error.ErrorCode;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.json.Bon;
import com.inet.lib.json.JsonException;
import com.inet.search.command.SearchCondition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * A abstract node in the index tree.
 */
abstract class IndexNode<ID> implements MemorySize, Persistable, Cloneable {

    /**
     * Puts null before every other key and orders the rest naturally, so keys must be mutually
     * Comparable.
     */
    private static final Comparator NULLS_FIRST_COMPARATOR = Comparator.nullsFirst( Comparator.naturalOrder() );

    /**
     * BranchNode.insert splits a child whose size2 exceeds this.
     */
    static final int MAX_ENTRIES = 511;

    /**
     * One-character type markers that precede a node's serialized form; BranchNode writes BRANCH.
     */
    static final char BRANCH = 'B';

    static final char LEAF_TYPE = 'L';

    static final char ARRAY_TYPE = 'A';

    static final char SERIES_TYPE = 'S';

    /**
     * Array of the keys of this node.
     */
    private Object @Nonnull [] entries;

    IndexNode( Object @Nonnull [] entries ) {
        this.entries = entries;
    }

    IndexNode( Bon bon, InputStream in, Class<?> clazz ) throws IOException {
        // Reads an array whose component type is clazz, so the keys keep their runtime array type;
        // a null result is rejected.
        this.entries =
            Objects.requireNonNull( (Object[])bon.fromBinary( in, Array.newInstance( clazz, 0 ).getClass(), null, null ) );
    }

    /**
     * Is this a leaf or inner (branch) node.
     *
     * @return true is this is a branch node.
     */
    abstract boolean isBranch();

    @Override
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
    public void save( Bon bon, String file ) throws IOException {
        Path path = Paths.get( file );
        // The file is created or truncated, then written through a 128 KB buffer.
        try (OutputStream out = new FastBufferedOutputStream( Channels.newOutputStream(
            FileChannel.open( path, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING ) ), 128 * 1024 ))
        {
            writeTo( bon, out );
        } catch( JsonException ex ) {
            // On a JsonException the file is truncated and written once more; a second failure
            // propagates.
            try (OutputStream out = new FastBufferedOutputStream( Channels.newOutputStream(
                FileChannel.open( path, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING ) ), 128 * 1024 ))
            {
                writeTo( bon, out );
            }
        }
    }

    void writeTo( Bon bon, OutputStream out ) throws IOException {
        // Writes only the keys; a subclass writes its marker before this and its own data after
        // it.
        bon.toBinary( entries, out );
    }

    @Nonnull
    abstract NodeChangeState insert( @Nonnull Object value, @Nullable Comparable<?> key );

    @Nonnull
    abstract NodeChangeState remove( @Nonnull Object value, @Nonnull Comparable<?> key );

    abstract boolean searchRange( int min, int max, Object cmp, SearchCondition condition, SearchResultHolder<?> resultHolder,
                                  String indexName, String tagName );

    abstract boolean searchAll( SearchResultHolder<?> resultHolder, String indexName, SearchCondition condition );

    /**
     * The count of entries of this node.
     *
     * @return entry count.
     */
    abstract int size2();


    @Nonnull
    <T> Iterator<T> iterator2( boolean ascending, @Nonnull TagIndex.IteratorType type, @Nullable Comparable<?> startKey,
                               @Nonnull Predicate<Object> filter, FileBackedTagIndex<ID> indexCache,
                               @Nullable Function<Object, String> valueTranslator )
    {
        // The walk starts at this node, so calling this on the root covers the whole tree.
        return new IndexIterator<>( this, ascending, type, startKey, filter, indexCache, valueTranslator );
    }

    /**
     * Create a update like a split.
     *
     * @return the update
     */
    abstract IndexUpdate split();

    int binarySearch( Object key ) {
        // Returns the position of an equal key, or -(insertion point) - 1 on a miss. For example,
        // keys [a, c] give 1 for c and -2 for b.
        return Arrays.binarySearch( entries, key, NULLS_FIRST_COMPARATOR );
    }

    void insertAt( int insertionPoint, @Nonnull Object value ) {
        // The array is replaced, not written into, so a shallow clone keeps the array it had.
        entries = insertInto( entries, insertionPoint, value );
    }

    void removeAt( int indexOf ) {
        entries = removeFrom( entries, indexOf );
    }

    /**
     * Search all values based on the condition.
     *
     * @param value to search
     * @param condition for the search
     * @param resultHolder the result holder
     * @param indexName name of the index
     * @param tagName name of the tag
     * @return false if a range search returned false
     */
    boolean searchValue( Object value, SearchCondition condition, SearchResultHolder<?> resultHolder, String indexName,
                         String tagName )
    {
        // min and max bound a half-open range for searchRange, made of entry indexes in a leaf and
        // child indexes in a branch. In a branch, adding one to a miss's insertion point keeps the
        // child that may hold the value.
        int min, max;
        switch( condition.getOperator() ) {
            case StartsWith:
                // A String prefix covers the keys from its insertion point up to the bound from
                // prefixEnd; other types fall through and match only equal keys.
                if( value.getClass() == String.class ) {
                    int index = binarySearch( value );
                    if( index >= 0 ) {
                        min = index;
                    } else {
                        min = -index - 1;
                    }
                    max = prefixEnd( (String)value, min );
                    break;
                }
                // XXX no break
            case Equals:
                // A hit takes exactly that position. In a leaf a miss gives an empty range, while
                // a branch goes down into the child at the insertion point.
                int index = binarySearch( value );
                if( index >= 0 ) {
                    min = index;
                    max = min + 1;
                } else if( !isBranch() ) {
                    min = max = 0;
                } else {
                    min = -index - 1;
                    max = min + 1;
                }
                break;
            case Contains:
                // Substring matches ignore key order and go to searchContains; a non-String value
                // matches nothing.
                if( value.getClass() == String.class ) {
                    return searchContains( (String)value, condition, resultHolder, indexName, tagName );
                }
                min = max = 0;
                break;

            case LE:
                // Covers everything up to and including the value. In a branch with keys [10, 20]
                // and value 15, the insertion point is 1 and max becomes 2, covering children 0
                // and 1.
                index = binarySearch( value );
                min = 0;
                if( index >= 0 ) {
                    max = index + 1;
                } else {
                    max = -index - 1;
                    if( isBranch() ) {
                        max++;
                    }
                }
                break;

            case LT:
                // Like LE, but an equal key is left out by stopping at its position.
                index = binarySearch( value );
                min = 0;
                if( index >= 0 ) {
                    max = index;
                } else {
                    max = -index - 1;
                    if( isBranch() ) {
                        max++;
                    }
                }
                break;

            case GT:
                // Runs from the first position above the value to the end; a miss starts at the
                // insertion point.
                index = binarySearch( value );
                if( index >= 0 ) {
                    min = index + 1;
                } else {
                    min = -index - 1;
                }
                max = size2();
                break;

            case GE:
                // Like GT, but an equal key starts the range.
                index = binarySearch( value );
                if( index >= 0 ) {
                    min = index;
                } else {
                    min = -index - 1;
                }
                max = size2();
                break;

            case BETWEEN:
                // The value is a two-element array of bounds: the lower bound is taken as GE and
                // the upper as LE.
                Object[] values = (Object[])value;
                index = binarySearch( values[0] );
                if( index >= 0 ) {
                    min = index;
                } else {
                    min = -index - 1;
                }

                index = binarySearch( values[1] );
                if( index >= 0 ) {
                    max = index + 1;
                } else {
                    max = -index - 1;
                    if( isBranch() ) {
                        max++;
                    }
                }
                break;

            case NOT_BETWEEN:
                values = (Object[])value;
                // max1 ends the part below the lower bound, which is searched right away; min then
                // starts after the upper bound for the final call.
                index = binarySearch( values[0] );
                int max1;
                if( index >= 0 ) {
                    max1 = index;
                } else {
                    max1 = -index - 1;
                    if( isBranch() ) {
                        max1++;
                    }
                }

                index = binarySearch( values[1] );
                if( index >= 0 ) {
                    min = index + 1;
                } else {
                    min = -index - 1;
                }
                searchRange( 0, max1, value, condition, resultHolder, indexName, tagName );
                max = size2();
                break;

            case Unequals:
                // A branch cannot exclude one value by range, so it searches all children. A leaf
                // searches the part before an equal key here and the part after it in the final
                // call.
                if( isBranch() ) {
                    min = 0;
                } else {
                    index = binarySearch( value );
                    if( index >= 0 ) {
                        searchRange( 0, index, value, condition, resultHolder, indexName, tagName );
                        min = index + 1;
                    } else {
                        min = 0;
                    }
                }
                max = size2();
                break;

            default:
                throw new IllegalStateException( "Unknown operator: " + condition.getOperator() );
        }
        // Every case ends here except a String Contains, which returns early, and an unknown
        // operator, which throws.
        return searchRange( min, max, value, condition, resultHolder, indexName, tagName );
    }

    private boolean searchContains( String value, SearchCondition condition, SearchResultHolder<?> resultHolder,
                                    String indexName, String tagName )
    {
        // A substring can sit in any key range, so a branch searches every child.
        if( isBranch() ) {
            return searchRange( 0, size2(), value, condition, resultHolder, indexName, tagName );
        }

        // A leaf tests each String key with contains and searches each hit as a one-position
        // range; null and non-String keys are skipped.
        for( int i = 0; i < entries.length; i++ ) {
            Object key = entries[i];
            if( key != null
                && key.getClass() == String.class
                && ((String)key).contains( value )
                && !searchRange( i, i + 1, value, condition, resultHolder, indexName, tagName ) )
            {
                return false;
            }
        }
        return true;
    }

    private int prefixEnd( String value, int min ) {
        int max = min;
        // The bound is the value with its last character raised by one, so "ab" becomes "ac" and
        // every key starting with "ab" sorts below it. The bound's insertion point or equal
        // position ends the range exclusively.
        if( max < entries.length ) {
            int index = binarySearch(
                value.substring( 0, value.length() - 1 ) + (char)(value.charAt( value.length() - 1 ) + 1) );
            if( index < 0 ) {
                max = -index - 1;
            } else {
                max = index;
            }
        }
        // A branch adds one to include the child that may hold keys just below the bound.
        if( isBranch() ) {
            max++;
        }
        return max;
    }

    @Nonnull
    Object[] copyRange( int from, int to ) {
        return Arrays.copyOfRange( entries, from, to );
    }

    Object valueAt( int i ) {
        return entries[i];
    }

    @Nonnull
    static <T> T[] insertInto( T @Nonnull [] array, int index, T key ) {
        //noinspection unchecked
        T[] newKeys = (T[])Array.newInstance( array.getClass().getComponentType(), array.length + 1 );

        // copy content to the cloned keys and create space at index for the new value
        System.arraycopy( array, 0, newKeys, 0, index );
        // [a, b, c] with index 1 and x gives [a, x, b, c]; an index equal to the length appends.
        System.arraycopy( array, index, newKeys, index + 1, array.length - index );

        newKeys[index] = key;
        return newKeys;
    }

    @Nonnull
    static <T> T[] removeFrom( T @Nonnull [] array, int index ) {
        //noinspection unchecked
        T[] newKeys = (T[])Array.newInstance( array.getClass().getComponentType(), array.length - 1 );

        // copy content to the cloned keys without the value at index
        System.arraycopy( array, 0, newKeys, 0, index );
        // [a, b, c] without index 1 gives [a, c].
        System.arraycopy( array, index + 1, newKeys, index, newKeys.length - index );
        return newKeys;
    }

    @Override
    public long getSizeInMemory() {
        // Estimates from the first key's type on top of 16. A null first key counts 4 per slot,
        // Strings count 2 bytes per character plus 40 each, and other types count 4 plus their
        // class size per entry.
        Object[] array = entries;
        int count = array.length;
        if( count > 0 ) {
            Object firstKey = array[0];
            if( firstKey == null ) {
                return 16 + count * 4;
            }
            Class<?> entryClass = firstKey.getClass();
            if( entryClass == String.class ) {
                long size = 16;
                for( int i = 0; i < array.length; i++ ) {
                    Object key = array[i];
                    size += key == null ? 4 : ((String)key).length() * 2 + 40;
                }
                return size;
            }
            return 16 + count * (4 + MemorySize.getSizeOfClass( entryClass ));
        }
        return 16;
    }

    @Override
    protected IndexNode clone() {
        try {
            // A shallow copy that shares the entries array until insertAt or removeAt on either
            // node replaces it.
            return (IndexNode)super.clone();
        } catch( CloneNotSupportedException ex ) {
            ErrorCode.throwAny( ex );
            return null;
        }
    }

    abstract void dump( PrintStream out, String spaces ) throws IOException;

    /**
     * A Iterator over all Values of the Index.
     */
    private static class IndexIterator<ID> implements Iterator {

        /**
         * Set while the current ID entry holds a ValueCollection, so its ids are handed out across
         * calls; null otherwise.
         */
        private Iterator<Object> niterator;

        /**
         * Cursors from the start node down to the node being read, with the deepest on top.
         */
        private final ArrayDeque<IndexCursor> stack;

        private final boolean ascending;

        private final TagIndex.IteratorType type;

        private final Predicate<Object> filter;

        /**
         * True while next holds a value that was found but not yet returned.
         */
        private boolean hasNext;

        private Object next;

        private Comparable<?> startKey;

        private FileBackedTagIndex<ID> indexCache;

        private Function<Object, String> valueTranslator;

        IndexIterator( IndexNode<ID> root, boolean ascending, @Nonnull TagIndex.IteratorType type,
                       @Nullable Comparable<?> startKey, @Nonnull Predicate<Object> filter, FileBackedTagIndex<ID> indexCache,
                       @Nullable Function<Object, String> valueTranslator )
        {
            this.stack = new ArrayDeque<>();
            this.ascending = ascending;
            this.type = type;
            this.indexCache = indexCache;
            // A null or empty String start key means no narrowing, so every node is walked in
            // full.
            if( startKey == null || (startKey.getClass() == String.class && ((String)startKey).isEmpty()) ) {
                this.startKey = null;
            } else {
                this.startKey = startKey;
            }
            this.stack.push( newCursor( root ) );
            this.filter = filter;
            this.valueTranslator = valueTranslator;
        }

        @Override
        public boolean hasNext() {
            if( hasNext ) {
                return true;
            }
            // An unfinished id collection from the last leaf entry is drained before the cursors
            // move on.
            if( niterator != null ) {
                advance();
                if( hasNext ) {
                    return true;
                }
            }
            //noinspection InfiniteLoopStatement
            while( true ) {
                try {
                    IndexCursor cursor = stack.peek();
                    if( cursor == null ) {
                        return false;
                    }
                    IndexNode node = cursor.node;
                    // -1 means this node is done, so the walk goes back to its parent's cursor.
                    int pos = cursor.step( ascending );
                    if( pos < 0 ) {
                        stack.pop();
                    } else if( node.isBranch() ) {
                        // A branch position opens a cursor on that child, which the next pass of
                        // the loop steps.
                        stack.push( newCursor( ((BranchNode)node).childAt( pos ) ) );
                    } else {
                        switch( type ) {
                            case VALUES:
                                // VALUES yields the key itself, but only if at least one of its
                                // ids passes the filter; a non-null key goes through
                                // valueTranslator when one is set.
                                if( !matches( ((LeafNode)node).getValue( pos ) ) ) {
                                    continue;
                                }
                                next = node.valueAt( pos );
                                if( valueTranslator != null && next != null ) {
                                    next = valueTranslator.apply( next );
                                }
                                break;
                            case ID:
                                // ID yields every id that passes the filter. A collection is
                                // handed over to niterator, and an entry with no passing id is
                                // skipped.
                                next = ((LeafNode)node).getValue( pos );
                                if( next instanceof ValueCollection ) {
                                    niterator = ((ValueCollection)next).iterator();
                                    advance();
                                    if( !hasNext ) {
                                        continue;
                                    }
                                } else if( !filter.test( next ) ) {
                                    next = null;
                                    continue;
                                }
                                break;
                            case ENTRY:
                                // ENTRY yields a map entry from the key to a new set of its
                                // passing ids; an entry left with no id is skipped.
                                Object val = node.valueAt( pos );
                                Object ids = ((LeafNode)node).getValue( pos );
                                Set next2;
                                if( ids instanceof ValueCollection ) {
                                    next2 = new HashSet<>( ((ValueCollection)ids).size() );
                                    for( Iterator it = ((ValueCollection)ids).iterator(); it.hasNext(); ) {
                                        Object id = it.next();
                                        if( filter.test( id ) ) {
                                            next2.add( id );
                                        }
                                    }
                                } else if( filter.test( ids ) ) {
                                    next2 = Collections.singleton( ids );
                                } else {
                                    next2 = Collections.emptySet();
                                }
                                if( next2.isEmpty() ) {
                                    continue;
                                }
                                next = new AbstractMap.SimpleEntry( val, next2 );
                                break;
                            default:
                                throw new IllegalStateException( "Unkown type: " + type );
                        }
                        // The value waits in next until next() takes it.
                        hasNext = true;
                        return true;
                    }
                } catch( ArrayIndexOutOfBoundsException ex ) {
                    // ignored, the loop continues with the current cursor stack
                }
            }
        }

        /**
         * True if any id of a collection, or the single id itself, passes the filter.
         */
        private boolean matches( Object ids ) {
            if( ids instanceof ValueCollection ) {
                for( Iterator id = ((ValueCollection)ids).iterator(); id.hasNext(); ) {
                    if( filter.test( id.next() ) ) {
                        return true;
                    }
                }
                return false;
            }
            return filter.test( ids );
        }

        @Nullable
        private IndexCursor newCursor( @Nonnull IndexNode node ) {
            if( startKey == null ) {
                return new IndexCursor( node, ascending );
            }
            // With a start key, each node is limited to the matching positions: a String covers
            // its prefix range through prefixEnd, and any other key covers only the one position
            // at its hit or insertion point.
            int min = node.binarySearch( startKey );
            if( min < 0 ) {
                min = -min - 1;
            }
            int max =
                startKey.getClass() == String.class ? node.prefixEnd( (String)startKey, min ) : min + 1;
            return new IndexCursor( node, min, max );
        }

        private void advance() {
            // Takes ids until one passes the filter. Once the collection runs out, next and
            // niterator are cleared so hasNext resumes the cursor walk.
            while( niterator.hasNext() ) {
                next = niterator.next();
                if( filter.test( next ) ) {
                    hasNext = true;
                    return;
                }
            }
            next = null;
            niterator = null;
        }

        @Override
        public Object next() {
            // Searches only when no value is waiting, then hands the value out and clears the
            // slot.
            if( !hasNext && !hasNext() ) {
                throw new NoSuchElementException();
            }
            Object object = next;
            next = null;
            hasNext = false;
            return object;
        }
    }

    /**
     * A cursor to run over the entries of a node.
     */
    private static class IndexCursor {

        private IndexNode node;

        /**
         * The last position returned, starting one before the first.
         */
        private int index;

        private int limit;

        /**
         * With ascending true, step moves upward from 0 to size - 1. With ascending false, it moves downward
         * from size - 1 to 0. Both then return -1.
         */
        IndexCursor( IndexNode node, boolean ascending ) {
            this.node = node;
            if( ascending ) {
                this.index = -1;
                this.limit = node.size2();
            } else {
                this.index = node.size2();
                this.limit = -1;
            }
        }

        /**
         * Stepped with ascending true, the cursor visits min to max - 1.
         */
        IndexCursor( IndexNode node, int min, int max ) {
            if( !node.isBranch() ) {
                // A leaf is read through a shallow clone, so a later insertAt or removeAt on the
                // live leaf leaves the key array the cursor reads unchanged.
                node = node.clone();
            }
            this.node = node;
            this.index = min - 1;
            this.limit = max;
        }

        int step( boolean ascending ) {
            // The index moves before the check, so a fresh ascending cursor first returns min, or
            // 0.
            if( ascending ) {
                if( ++index >= limit ) {
                    return -1;
                }
            } else if( --index <= limit ) {
                return -1;
            }
            return index;
        }
    }
}
