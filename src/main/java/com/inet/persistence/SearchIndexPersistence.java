/*
 * Declares the storage behind a search index. Tag indexes are created and deleted here, index
 * attributes are loaded and saved as a string map, and copy followed by replaceWith lets a second
 * index, together with its indexed tags, take the place of this one.
 */
package com.inet.persistence;

import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.TagIndex;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persistence interface for the search index
 */
public interface SearchIndexPersistence<ID>
{
    /** this name indicate a copy index */
    public static final String COPY = "_copy";

    static boolean isReindex( @Nonnull String name )
    {
        // A substring check, so "a_copy" and "x_copy_y" both count as reindex names.
        return name.contains( COPY );
    }

    void setEngine( IndexSearchEngine<ID> engine );

    TagIndex<ID> createTag( @Nonnull SearchTag tag ) throws IOException;

    void deleteTag( String string ) throws IOException;

    boolean needReindex();

    void markForReindex() throws IOException;

    Map<String, String> loadIndexAttributes();

    void saveIndexAttributes( @Nonnull Map<String, String> attributes ) throws IOException;

    /**
     * Get the index type name
     *
     * @return typename
     */
    String getName();

    void saveOutstanding();

    @Nullable
    SearchIndexPersistence<ID> copy() throws IOException;

    void replaceWith( SearchIndexPersistence<ID> persistence, Map<SearchTag, TagIndex<ID>> indexedTags )
            throws IOException;

    void delete();

    /**
     * Does nothing unless an implementation overrides it.
     */
    default void changesCompleted(){};
}
