package com.inet.search.index;

import com.inet.search.command.SearchCondition;

import java.util.Collection;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Implementation of the general result of a search. independent of concrete implementation.
 */
public abstract class SearchResultHolder<ID> implements Cloneable
{

    boolean uncommitted;

    /**
     * Nesting counter changed by adjustLevel before and after each optimized search.
     */
    int level;

    /**
     * Kept in a one-element array so that shallow clones made by copyHolder share it;
     * setResultLimit on a copy changes the limit of the original too. The default is 500000.
     */
    private final int[] resultLimitHolder = new int[]{ 500000 };

    /**
     * Add a new result
     *
     * @param resultId             The new reuslt id
     * @param equals               tells whether the indexed value equals the search token
     * @param field                the field name in the index that contains the matching value
     * @param token                the search token
     * @param indexSearchCondition the search condition that added this item to the result, or null
     * @return new entry true
     */
    public abstract boolean add( ID resultId, boolean equals, String field, String token, SearchCondition indexSearchCondition );

    /**
     * Better do not use this method. It is very slow.
     */
    @SuppressWarnings( "unchecked" )
    abstract boolean addObject( @Nonnull Object resultId, boolean equals, String field, String token, SearchCondition indexSearchCondition );

    abstract void addAllIds( @Nonnull Collection<ID> ids );

    /**
     * Adjust the level of the result. This is called bevor and after each optimized search.
     *
     * @param up true if modification is increasing
     * @return new level
     */
    int adjustLevel( boolean up )
    {
        if( up )
        {
            // Returns the level after the change; up and down calls are expected in pairs.
            level++;
        }
        else
        {
            level--;
        }
        return level;
    }

    /**
     * Get a copy to make modfication via whileDo
     *
     * @return the copy
     */
    @Nonnull
    abstract SearchResultHolder<ID> copyHolder();

    abstract void addAllFrom( @Nonnull SearchResultHolder<ID> left );

    abstract void retainAllFrom( @Nonnull SearchResultHolder<ID> right );

    abstract void setCompleted( boolean completed );

    /**
     * Prepare the edit state
     */
    abstract void beginEdit();

    abstract void commitEdit();

    /**
     * Remove the results that are not accepted.
     *
     * @param search described what to accept
     */
    public abstract void filter( Predicate<ID> search );

    abstract boolean isEmpty();

    void setResultLimit( int resultLimit )
    {
        // A limit of 0 makes freeze reset the frozen container in SearchResultHolderBase.
        this.resultLimitHolder[0] = resultLimit;
    }

    /**
     * @return limit of search result
     */
    public int getResultLimit()
    {
        return resultLimitHolder[0];
    }

    abstract void freeze();

    abstract <T> T toResult();
}
