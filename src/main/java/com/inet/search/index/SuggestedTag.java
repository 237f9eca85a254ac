package com.inet.search.index;

import com.inet.search.SearchDataType;

import javax.annotation.Nonnull;

/**
 * SearchTag that can be used as preview as first line
 */
public interface SuggestedTag
{

    /**
     * The tag is the id that is shown to the user and used for the query.
     *
     * @return the search tag
     */
    @Nonnull
    String getTag();

    /**
     * Get the priority of the tag. A low or 0 priority values means the tag is not important. Higher priorities comes first if
     * the fields or tags are searched by the engine.
     *
     * @return the priority
     */
    default int getPriority()
    {
        // SearchResultEntryAdjuster orders tags by descending priority, so with the default of 0 a
        // tag comes after all tags with a positive priority.
        return 0;
    }

    /**
     * Get the human readable name of the tag.
     *
     * @return the name
     */
    @Nonnull
    String getDisplayName();

    /**
     * Return true if this tag should used as suggestion.
     *
     * @return true if this tag should used as suggestion.
     */
    boolean isSuggestedTag();

    /**
     * @return false to hide the client side search eye
     */
    default boolean isTextSearchEnabled()
    {
        return true;
    }

    /**
     * @return the date type of the search field
     */
    @Nonnull
    default SearchDataType getDataType()
    {
        // Without an override, the field is treated as String data.
        return SearchDataType.String;
    }
}
