/*
 * Set of ids kept in an open-addressing hash table with linear probing, where null marks a free
 * slot. slotFor returns either the slot holding an equal element or the first empty slot on the
 * probe path, so add, remove and contains decide by whether that slot is empty. add grows the
 * table before the fill reaches 0.75, and remove repairs probe chains with backshift. Iteration
 * follows slot order, not insertion order.
 */
package com.inet.search.index;

import com.inet.search.index.dataseries.SortedDataSeries;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * A handmade HashSet. It starts with an expected size of 2.
 *
 * @param <ID> id data type
 */
class HashIdSet<ID> extends AbstractCollection<ID> implements ValueCollection<ID> {

    private static final float LOAD_FACTOR = 0.75f;

    private static final float RESIZE_FACTOR = 1.5f;

    private ID[] slots;

    private int count = 0;

    HashIdSet() {
        this( 2 );
    }

    HashIdSet( int expected ) {
        // Capacity is expected / 0.75 rounded up, so the default of 2 gives 3 slots.
        this.slots = (ID[])new Object[(int)Math.ceil( expected / LOAD_FACTOR )];
    }

    @Override
    public boolean add( ID obj ) {
        int index = slotFor( obj );
        if( slots[index] != null ) {
            return false; //exists
        } else if( (count + 1) >= LOAD_FACTOR * slots.length ) {
            grow();
            index = slotFor( obj );
        }
        slots[index] = obj;
        count++;
        return true;
    }

    @Override
    public boolean remove( Object obj ) {
        int index = slotFor( obj );
        if( slots[index] == null ) {
            return false; //doesn't contain the value
        }
        slots[index] = null;
        // Without this, a probe for an element stored after the freed slot would stop at the gap
        // and miss it.
        backshift( index );
        count--;
        return true;
    }

    @Override
    public boolean contains( Object obj ) {
        int index = slotFor( obj );
        return slots[index] != null;
    }

    @Override
    public int size() {
        return count;
    }

    @Override
    public int memorySize( int averageSizeOfValue ) {
        return count * averageSizeOfValue + 32;
    }

    private void backshift( int index ) {
        index = nextSlot( index );
        // Walks the cluster up to the next empty slot. Any element whose probe now ends at an
        // earlier empty slot is moved there, which leaves a new gap behind it.
        while( slots[index] != null ) {
            int slotFor = slotFor( slots[index] );
            if( slotFor != index ) {
                slots[slotFor] = slots[index];
                slots[index] = null;
            }
            index = nextSlot( index );
        }
    }

    private void grow() {
        ID[] oldSlots = this.slots;
        // Grows by 1.5 and by at least one slot (1 to 2, 4 to 6), then re-adds every element
        // through add, which rebuilds count.
        this.slots = (ID[])new Object[Math.max( (int)(slots.length * RESIZE_FACTOR), slots.length + 1 )];
        count = 0;
        for( int i = 0; i < oldSlots.length; i++ ) {
            if( oldSlots[i] != null ) {
                add( oldSlots[i] );
            }
        }
    }

    private int slotFor( Object obj ) {
        int slot = Math.abs( obj.hashCode() * 31 ) % slots.length;
        while( slots[slot] != null && !slots[slot].equals( obj ) ) {
            slot = nextSlot( slot );
        }
        return slot;
    }

    private int nextSlot( int slot ) {
        return (slot + 1) % slots.length;
    }

    @Override
    @Nonnull
    public Iterator<ID> iterator() {
        return new Iterator<ID>() {

            // Keeps the array and count current at creation. remaining stops hasNext once count
            // elements are returned, instead of scanning trailing empty slots.
            private ID[] items = slots;

            private int remaining = count;

            private int index = 0;

            @Override
            public boolean hasNext() {
                while( index < items.length && remaining > 0 ) {
                    if( items[index] != null ) {
                        return true;
                    }
                    index++;
                }
                return false;
            }

            @Override
            public ID next() {
                if( !hasNext() ) {
                    throw new NoSuchElementException();
                }
                remaining--;
                return items[index++];
            }
        };
    }

    Object firstValue() {
        for( Object id : slots ) {
            if( id != null ) {
                return id;
            }
        }
        return null;
    }

    @Override
    @Nonnull
    public SortedDataSeries<ID> asSortedSeries() {
        throw new UnsupportedOperationException();
    }
}
