package com.inet.search.command;

import com.inet.search.index.SuggestedTag;

import javax.annotation.Nonnull;

/**
 * A token matcher that joins two tags, a parent and a child, for example a group and one of its fields. In the
 * suggestions both can be typed first.
 *
 * @param <ID> the class of the IDs of the searchable objects
 */
public interface JoinTokenMatcher<ID> extends TokenMatcher<ID>
{
    /**
     * @return true if the parent and the child tag are suggested as two steps
     */
    boolean useTwoStage();

    /**
     * @return the parent tag
     */
    @Nonnull
    SuggestedTag getParentSuggestedTag();

    /**
     * @return the child tag
     */
    @Nonnull
    SuggestedTag getChildSuggestedTag();
}
