package com.inet.search.index;

import com.inet.search.SearchTag;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The search tag provider provides the tags of the search engine that based on the fields.
 */
public interface SearchTagProvider
{

    /**
     * Get the id of the tag of a field.
     *
     * @param field the field name
     * @return the tag, or null if not matching tag is registered
     */
    @Nullable
    SearchTag getTag( @Nonnull String field );

    /**
     * Get all tags.
     *
     * @return all tags
     */
    Set<SearchTag> getTags();

}
