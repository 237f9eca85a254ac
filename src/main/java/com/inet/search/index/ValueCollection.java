package com.inet.search.index;

import com.inet.search.index.dataseries.SortedDataSeries;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Data cell of a leaf of the index tree that holds multiple ids
 *
 * @param <ID> id type of the Collection
 */
interface ValueCollection<ID>
{

    /**
     * @param id to add
     * @return true if the element was not in the set and added
     */
    boolean add( ID id );

    /**
     * @param id to remove
     * @return true if the element was in the set and removed
     */
    boolean remove( Object id );

    /**
     * @param id to check
     * @return true if the element exists in the set
     */
    boolean contains( Object id );

    /**
     * @return the number of elements in this set
     */
    int size();

    /**
     * Memory size to count the size of this object
     *
     * @param sizeOfClass of the idClass
     * @return size in memory in bytes
     */
    int memorySize( int sizeOfClass );

    /**
     * @return iterator to traverse all ids in the set
     */
    @Nonnull
    Iterator<ID> iterator();

    /**
     * @return the ids of this set as a {@link SortedDataSeries}
     */
    @Nonnull
    SortedDataSeries<ID> asSortedSeries();
}
