package com.inet.search.index.dataseries;

import javax.annotation.Nullable;

/**
 * A series of sorted values that is read once, one value after the other.
 *
 * @param <T> the type of the values
 */
public interface SortedDataSeries<T>
{
    /**
     * @return the next value, or null at the end of the series
     */
    @Nullable
    T next();
}
