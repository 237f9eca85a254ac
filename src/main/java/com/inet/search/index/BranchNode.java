/*
 * Inner node of the index tree: its sorted keys route a key to one of keys + 1 child nodes, which
 * are stored as integer ids and loaded through a weakly referenced FileBackedTagIndex. Insert and
 * remove go down to the child picked by binarySearch and report back through NodeChangeState. A
 * changed child is scheduled for writing. A child grown past MAX_ENTRIES is split: its middle key
 * moves into this node and its old id is scheduled for deletion. Searches visit the child ranges
 * chosen by IndexNode.searchValue.
 */
package com.inet.search.index;

import com.inet.lib.json.Bon;
import com.inet.search.command.SearchCondition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Representation of a inner node of the index tree.
 *
 * @param <ID> id data type
 */
class BranchNode<ID> extends IndexNode<ID> {

    /**
     * The matching id's to the keys. The order is the same as the index key and their left child.
     */
    private Integer[] childIds;

    /**
     * Weak handle to the index that turns child ids into nodes and takes the scheduled writes and
     * deletes; every child access goes through it.
     */
    private final WeakReference<FileBackedTagIndex<ID>> cache;

    /**
     * Create a root node with one key and two children.
     *
     * @param left id
     * @param key first key
     * @param right id
     */
    BranchNode( WeakReference<FileBackedTagIndex<ID>> cache, @Nonnull Integer left, @Nonnull Object key,
                @Nonnull Integer right )
    {
        // The shape of a fresh root: insert sends keys at or below key to left and greater keys to
        // right.
        this( cache, new Object[]{key}, new Integer[]{left, right} );
    }

    /**
     * Create a new Branch node.
     *
     * @param keys to navigate
     * @param children to the navigation keys
     */
    BranchNode( WeakReference<FileBackedTagIndex<ID>> cache, Object @Nonnull [] keys, Integer @Nonnull [] children ) {
        super( keys );
        // Holds one more id than there are keys: child i lies before key i and the last child lies
        // after the last key.
        this.childIds = children;
        this.cache = cache;
    }

    BranchNode( WeakReference<FileBackedTagIndex<ID>> cache, Bon bon, InputStream in, Class<?> clazz )
        throws IOException
    {
        super( bon, in, clazz );
        this.childIds = bon.fromBinary( in, Integer[].class );
        this.cache = cache;
    }

    @Override
    boolean isBranch() {
        return true;
    }

    @Override
    void writeTo( Bon bon, OutputStream out ) throws IOException {
        // The marker precedes the keys and child ids, which the stream constructor then reads in
        // that order once the marker is consumed.
        out.write( BRANCH );
        super.writeTo( bon, out );
        bon.toBinary( childIds, out );
    }

    @Nonnull
    private FileBackedTagIndex<ID> nodeCache() {
        return cache.get();
    }

    @Nonnull
    IndexNode<ID> childAt( int i ) {
        return nodeCache().getIndex( childIds[i] );
    }

    @Override
    @Nonnull
    NodeChangeState insert( @Nonnull Object value, @Nullable Comparable<?> key ) {
        // An equal key at i goes to child i, and a miss goes to the child at the insertion point.
        // For example, keys [10, 20] send 10 to child 0, 15 to child 1 and 25 to child 2.
        int index = binarySearch( key );
        if( index < 0 ) {
            index = -index - 1;
        }

        // insert the value into the child
        IndexNode child = childAt( index );
        NodeChangeState state = child.insert( value, key );

        if( state == NodeChangeState.Changed ) {
            // write the changed child into the cache, split it if it is too large
            if( child.size2() > IndexNode.MAX_ENTRIES ) {
                // The pending update is applied to the index before this node rewires its ids to
                // the two halves.
                IndexUpdate update = child.split();
                nodeCache().applyPending( update );
                // The middle key goes in at index and the second half right after it, while the
                // old slot gets the first half. Splitting b in [a, b, c] gives [a, b1, b2, c].
                insertAt( index, update.data );
                childIds = insertInto( childIds, index + 1, update.secondId );
                nodeCache().scheduleDelete( childIds[index] );
                childIds[index] = update.firstId;
                // This node itself gained a key and a child, so the caller must write or split it
                // in turn.
                return NodeChangeState.Changed;
            }
            nodeCache().scheduleWrite( childIds[index], child );
        }
        return NodeChangeState.ChildChanged;
    }

    @Override
    @Nonnull
    NodeChangeState remove( @Nonnull Object value, @Nonnull Comparable<?> key ) {
        int index = binarySearch( key );
        if( index < 0 ) {
            index = -index - 1;
        }
        IndexNode child = childAt( index );
        NodeChangeState state = child.remove( value, key );
        // A changed child is written back, but no merge happens, so this node's keys stay the
        // same; any other state passes up as is.
        if( state == NodeChangeState.Changed ) {
            nodeCache().scheduleWrite( childIds[index], child );
            return NodeChangeState.ChildChanged;
        }
        return state;
    }

    @Override
    boolean searchRange( int min, int max, Object cmp, SearchCondition condition, SearchResultHolder<?> resultHolder,
                         String indexName, String tagName )
    {
        // Each child in [min, max) reruns the whole condition to narrow its own range; the first
        // false stops the search.
        for( int i = min; i < max; i++ ) {
            IndexNode<ID> child = childAt( i );
            if( !child.searchValue( cmp, condition, resultHolder, indexName, tagName ) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    boolean searchAll( SearchResultHolder<?> resultHolder, String indexName, SearchCondition condition ) {
        for( int i = 0; i < childIds.length; i++ ) {
            IndexNode<ID> child = childAt( i );
            if( !child.searchAll( resultHolder, indexName, condition ) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    int size2() {
        return childIds.length;
    }

    @Override
    IndexUpdate split() {
        IndexUpdate update = new IndexUpdate();
        // With 512 children and 511 keys, mid is 256. The first half gets keys 0 to 254 and
        // children 0 to 255, the second half gets keys 256 to 510 and children 256 to 511, and key
        // 255 moves up.
        int mid = childIds.length / 2;

        update.first = new BranchNode<ID>( cache, copyRange( 0, mid - 1 ), Arrays.copyOfRange( childIds, 0, mid ) );
        Object[] keys = copyRange( mid, childIds.length - 1 );
        update.second = new BranchNode<ID>( cache, keys, Arrays.copyOfRange( childIds, mid, childIds.length ) );
        update.data = valueAt( mid - 1 );
        return update;
    }

    @Override
    public long getSizeInMemory() {
        return super.getSizeInMemory() + 32 + childIds.length * 20;
    }

    @Override
    void dump( PrintStream out, String spaces ) throws IOException {
        // Any failure while loading or printing a child is printed into the same output.
        try {
            for( int i = 0; i < childIds.length; i++ ) {
                childAt( i ).dump( out, spaces + '\t' );
            }
        } catch( Throwable ex ) {
            ex.printStackTrace( out );
        }
    }
}
