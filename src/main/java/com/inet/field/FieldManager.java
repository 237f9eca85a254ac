package com.inet.field;

import com.inet.search.index.IndexSearchEngine;

import javax.annotation.Nonnull;

/**
 * Manages entries whose values are described by {@link Field}s and searched with a search engine.
 *
 * @param <ID> the type of the entry ids
 */
public interface FieldManager<ID>
{
    /**
     * Get the search engine over the entries and their fields.
     *
     * @return the search engine
     */
    @Nonnull
    IndexSearchEngine<ID> getSearchEngine();
}
