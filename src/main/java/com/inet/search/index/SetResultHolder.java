package com.inet.search.index;

import com.inet.search.command.SearchCondition;

import java.util.HashSet;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * A custom implementation of {@link SearchResultHolder} that stores its result in a {@link HashSet}.
 *
 * @param <ID> the cache id type
 */
class SetResultHolder<ID> extends SearchResultHolderBase<ID, HashSet<ID>>
{

    /**
     * Create a new result holder that stores it result in a HashSet.
     */
    SetResultHolder()
    {
        super();
    }

    /**
     * @return a new set to store the results
     */
    @Override
    HashSet<ID> createContainer()
    {
        return new HashSet<>();
    }

    /**
     * The set that is changed: the one of an open edit, else the committed one.
     *
     * @return the set
     */
    @Nonnull
    HashSet<ID> working()
    {
        return pendingContainer != null ? pendingContainer : container;
    }

    /**
     * Add an object to the result.
     *
     * @param id the unique object identifier
     * @param equals the equals flag of the match
     * @param tag the name of the tag that contains the match
     * @param token the token that matches the condition
     * @param condition the search condition
     * @return true to continue searching, false to stop the search immediately because the limit is reached
     */
    @Override
    public boolean add( ID id, boolean equals, String tag, String token, SearchCondition condition )
    {
        HashSet<ID> set = working();
        set.add( id );
        return set.size() < getResultLimit();
    }

    /**
     * Add the ids of the other holder, the OR combination.
     *
     * @param right the other holder, must be compatible with this class
     */
    @Override
    void addAllFrom( @Nonnull SearchResultHolder<ID> right )
    {
        working().addAll( ((SetResultHolder<ID>)right).working() );
    }

    /**
     * Keep the ids that the other holder has too, the AND combination.
     *
     * @param right the other holder, must be compatible with this class
     */
    @Override
    void retainAllFrom( @Nonnull SearchResultHolder<ID> right )
    {
        working().retainAll( ((SetResultHolder<ID>)right).working() );
    }

    /**
     * Apply a {@link Predicate} on all IDs. All that fail must be removed from this instance.
     *
     * @param test the predicate to check
     */
    @Override
    public void filter( Predicate<ID> test )
    {
        working().removeIf( test.negate() );
    }

    /**
     * Check if the result is empty.
     *
     * @return true, if has no content.
     */
    @Override
    boolean isEmpty()
    {
        return working().isEmpty();
    }

    /**
     * Release the given result.
     *
     * @param set the HashSet to release
     */
    @Override
    void resetContainer( @Nonnull HashSet<ID> set )
    {
        set.clear();
    }

    /**
     * The result after {@link #freeze()}.
     *
     * @return the HashSet of the ids
     */
    @SuppressWarnings( "unchecked" )
    @Override
    <T> T toResult()
    {
        return (T)frozenContainer;
    }
}
