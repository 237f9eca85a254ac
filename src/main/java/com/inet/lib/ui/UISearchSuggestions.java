package com.inet.lib.ui;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.NamedExtension;
import com.inet.search.SearchDataType;
import com.inet.search.SuggestedValue;
import com.inet.search.command.JoinTokenMatcher;
import com.inet.search.index.SuggestedTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A {@link UISearchSuggestions} allows to return all suggestions for a query string.
 *
 * This interface can be used to provide custom suggestions.
 */
public interface UISearchSuggestions extends NamedExtension {

    /**
     * Loads suggestions for a given {@code query}. Only {@code amount} entries are computed.
     *
     * @param query    The characters the user already entered.
     * @param amount   The maximum amount of entries that should be returned.
     * @return A result with the resulting suggestions.
     */
    @Nonnull
    public LoadSuggestionsResponse getSuggestions( @Nonnull String query, int amount );

    /**
     * All available search-tags. It will be used as local storage for the auto-complete functionality.
     *
     * @return a set with all tags, should never return {@code null}; an empty set is allowed
     */
    @Nonnull
    public Set<@Nonnull String> getAvailableTags();

    /**
     * Default implementation to determine the {@link #getAvailableTags()} if using search or search-like commands.
     * 
     * @param result result to fill
     * @param suggestedTags all tags
     */
    default void addSuggestedField( @Nonnull Set<@Nonnull String> result,
            Collection<? extends @Nonnull SuggestedTag> suggestedTags ) {
        // A null collection adds nothing.
        if( suggestedTags != null ) {
            for( SuggestedTag tag : suggestedTags ) {
                // Only tags flagged as suggested contribute; a tag that is not flagged is skipped
                // together with its nested tags.
                if( tag.isSuggestedTag() ) {
                    collectDisplayNames( result, tag );
                }
            }
        }
    }

    /**
     * Collects the display names of the given tag and its nested tags. 
     * 
     * @param set         set to add to
     * @param suggestedTag parent tag
     */
    private static void collectDisplayNames( @Nonnull Set<@Nonnull String> set,
            @Nonnull SuggestedTag suggestedTag ) {
        // A two-stage join contributes the names of its parent and child tags, recursively, before
        // its own name.
        if( suggestedTag instanceof JoinTokenMatcher matcher && matcher.useTwoStage() ) {
            collectDisplayNames( set, matcher.getParentSuggestedTag() );
            collectDisplayNames( set, matcher.getChildSuggestedTag() );
        }
        // Added for every tag reached, including the join itself. The Set drops duplicate names.
        set.add( suggestedTag.getDisplayName() );
    }

    /**
     * The response with the loaded suggestions.
     */
    @JsonData
    static class LoadSuggestionsResponse {
        /**
         * This default is replaced by the constructor argument, even if that argument is null.
         */
        private ArrayList<SuggestedEntry> tags = new ArrayList<>();
        private boolean hasMore;
        private int pageCount;

        /**
         * Creates a new instance
         * 
         * @param tags     to return
         * @param hasMore  if more tags are available
         * @param pageCount the page count
         */
        public LoadSuggestionsResponse(ArrayList<SuggestedEntry> tags, boolean hasMore, int pageCount ) {
            this.tags = tags;
            this.hasMore = hasMore;
            this.pageCount = pageCount;
        }
    }

    /**
     * A single suggestion with its key, HTML-encoded display name and data type.
     */
    @JsonData
    public static class SuggestedEntry extends LocalizedKey {

        private SearchDataType dataType;

        /**
         * Creates a new instance
         *
         * @param entry the {@link SuggestedValue} to copy
         */
        public SuggestedEntry( @Nonnull SuggestedValue entry ) {
            // The display name is HTML-encoded before it is stored; the key is kept raw.
            super( entry.getKey(), StringFunctions.encodeHTML( entry.getDisplayName(), false ) );
            this.dataType = entry.getDataType();
        }
    }
}
