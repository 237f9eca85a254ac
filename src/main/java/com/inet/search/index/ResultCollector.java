package com.inet.search.index;

import java.util.Set;

/**
 * Collects the ids that a search in an index node finds, for example the map keys whose display names match a text.
 *
 * @param <T> the id type
 */
class ResultCollector<T> extends SetResultHolder<T>
{
    /**
     * The found ids, set by {@link #complete()}.
     */
    Set<T> results;

    /**
     * End the search and make the found ids available in {@link #results}.
     */
    void complete()
    {
        freeze();
        results = toResult();
    }
}
