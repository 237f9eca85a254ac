package com.inet.search.command;

import com.inet.search.index.SuggestedTag;

import java.util.Iterator;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A searchable tag whose values are not in the index but known to the matcher itself, for example whether a user is
 * logged in. A condition on its tag is answered by asking the matcher for each candidate.
 *
 * @param <ID> the class of the IDs of the searchable objects
 */
public interface TokenMatcher<ID> extends SuggestedTag
{
    /**
     * Create the display values of this tag that start with a token, for the suggestions of a search field.
     *
     * @param token the typed start of the value, or null for all values
     * @param condition accepts the IDs whose values are suggested
     * @return the display values
     */
    @Nonnull
    Iterator<String> createDisplayValuesIterator( @Nullable String token, @Nonnull Predicate<ID> condition );

    /**
     * Check whether the object with the given ID matches a condition on the tag of this matcher.
     *
     * @param id the ID of an object
     * @param condition the condition, its left operand is the tag of this matcher
     * @return true if it matches
     */
    boolean matches( @Nonnull ID id, @Nonnull SearchCondition condition );
}
