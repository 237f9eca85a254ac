package com.inet.search.index.dataseries;

import javax.annotation.Nonnull;

/**
 * Cursor over a sorted data series that holds the current element.
 */
class SortedSeriesCursor<ID extends Comparable<ID>>
{

  @Nonnull
  static final SortedSeriesCursor[] EMPTY = new SortedSeriesCursor[0];

  private SortedDataSeries<ID> series;

  ID current;

  SortedSeriesCursor( @Nonnull SortedDataSeries<ID> series )
  {
    this.series = series;
  }

  boolean advance()
  {
    current = series.next();
    return current != null;
  }
}
