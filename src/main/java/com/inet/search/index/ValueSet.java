package com.inet.search.index;

import com.inet.search.index.dataseries.DataSeries;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Store all unique index values.
 * 
 * @param <ID> the identifier of the entry
 */
interface ValueSet<ID>
{
  /**
   * ValueIndex treats true as a change and resets its size cache.
   */
  boolean add( ID id );

  boolean remove( Object id );

  boolean contains( Object id );

  int size();

  /**
   * valueSize is the estimated byte size of one id.
   */
  int sizeInMemory( int valueSize );

  @Nonnull
  Iterator<ID> iterator();

  /**
   * Return the values of this set as a series.
   *
   * @return non null series
   */
  @Nonnull
  DataSeries<ID> getSeries();

}
