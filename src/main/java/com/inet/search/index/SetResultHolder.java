package com.inet.search.index;

import com.inet.search.command.SearchCondition;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * A custom implementation of {@link SearchResultHolder} that stores its result in a {@link HashSet}.
 *
 * @param <ID> the cache id type
 */
class SetResultHolder<ID> extends SearchResultHolderBase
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
    HashSet<ID> newSet()
    {
        if( previous != null )
        {
            int size = ((HashSet<?>)previous).size();
            if( size > 0 )
            {
                return new HashSet<>( size );
            }
        }
        return new HashSet<>();
    }

    /**
     * Add an object to the result.
     *
     * @param id the unique object identifier
     * @param equals the equals flag of the match
     * @param tag the name of the tag that contains the match
     * @param token the token that matches the condition
     * @param condition the search condition
     * @return true to continue searching, false to stop the search immediately
     */
    @Override
    public boolean add( Object id, boolean equals, String tag, String token, SearchCondition condition )
    {
        // Without acceptAll this keeps only ids that are also in previous, which is the AND of
        // both results.
        if( acceptAll || ((HashSet<?>)previous).contains( id ) )
        {
            @SuppressWarnings( "unchecked" )
            HashSet<ID> list = (HashSet<ID>)current;

            list.add( (ID)id );

        }
        // Unlike MapResultHolder, the id is added before the limit check, so current can reach the
        // limit exactly, and no limitReached flag is set.
        if( checkLimit && level >= 2 )
        {
            return ((HashSet<?>)current).size() < getResultLimit();
        }
        return getResultLimit() > 0;
    }

    /**
     * Add a single id or all ids of a {@link ValueCollection} to the result.
     *
     * @param cacheId the unique object identifier or a {@link ValueCollection}
     * @param newId the equals flag of the match
     * @param fieldname the name of the tag that contains the match
     * @param value the token that matches the condition
     * @param searchCondition the search condition
     * @return true to continue searching, false to stop the search immediately
     */
    @Override
    boolean addValue( Object cacheId, boolean newId, String fieldname, String value, SearchCondition searchCondition )
    {
        if( cacheId instanceof ValueCollection )
        {
            @SuppressWarnings( "unchecked" )
            HashSet<ID> list2 = (HashSet<ID>)current;
            ValueCollection<ID> entry = (ValueCollection<ID>)cacheId;
            // With acceptAll every id is taken. Otherwise the smaller side is iterated and the
            // other probed. For example, with previous at 100 and the collection at 700, 600 <
            // 700, so previous is walked with 100 lookups.
            if( acceptAll )
            {
                if( list2.isEmpty() )
                {
                    // The empty set is replaced by one presized to the collection.
                    current = new HashSet<>( entry.size() );
                    list2 = (HashSet<ID>)current;
                }
                for( ID id : entry )
                {
                    list2.add( id );
                }
            }
            else if( ((HashSet<?>)previous).size() * 6 < entry.size() )
            {
                // prefer to search in the ValueCollection to speedup
                for( ID id : (HashSet<ID>)previous )
                {
                    if( entry.contains( id ) )
                    {
                        list2.add( id );
                    }
                }
            }
            else
            {
                // prefer to search in the hash set to speedup
                for( ID id : entry )
                {
                    if( ((HashSet<?>)previous).contains( id ) )
                    {
                        list2.add( id );
                    }
                }
            }
            if( checkLimit && level >= 2 )
            {
                return list2.size() < getResultLimit();
            }
            return getResultLimit() > 0;
        }
        // A single id takes the same path as add.
        return add( cacheId, newId, fieldname, value, searchCondition );
    }

    /**
     * Add all ids of the collection to the result.
     *
     * @param collection the collection to add
     */
    @SuppressWarnings( "unchecked" )
    @Override
    void addAll( @Nonnull Collection collection )
    {
        if( acceptAll )
        {
            // With acceptAll, an empty current is replaced by a copy of the collection instead of
            // being filled.
            if( ((HashSet<?>)current).isEmpty() )
            {
                // replace the empty set with a copy of the collection
                current = new HashSet<ID>( collection );
            }
            else
            {
                ((HashSet<ID>)current).addAll( (Collection<ID>)collection );
            }
        }
        else
        {
            // Without acceptAll only ids that are also in previous are kept.
            for( Object id : collection )
            {
                if( ((HashSet<?>)previous).contains( id ) )
                {
                    ((HashSet<ID>)current).add( (ID)id );
                }
            }
        }
    }

    /**
     * Calculate the AND combination of this and the given other list.
     * <p>
     * The single {@link HashSet} that this result uses are created by {@link #newSet()} as Upper State or by
     * {@link #add(Object, boolean, String, String, SearchCondition)} as leaf state.
     * </p>
     *
     * @param and the other holder, must be compatible with this class
     */
    @SuppressWarnings( "unchecked" )
    @Override
    void combineAnd( @Nonnull SearchResultHolder and )
    {
        ((HashSet<ID>)current).addAll( (Collection<ID>)((SetResultHolder<ID>)and).previous );
    }

    /**
     * Calculate the NOT combination of this and the given other list.
     * <p>
     * The single {@link HashSet} that this result uses are created by {@link #newSet()} as Upper State or by
     * {@link #add(Object, boolean, String, String, SearchCondition)} as leaf state.
     * </p>
     *
     * @param not the other holder, must be compatible with this class
     */
    @SuppressWarnings( "unchecked" )
    @Override
    void combineNot( @Nonnull SearchResultHolder not )
    {
        ((HashSet<ID>)previous).removeAll( (Collection<ID>)((SetResultHolder<ID>)not).previous );
        // Ids are removed from previous in place, and current then becomes that same set.
        current = previous;
    }

    /**
     * Apply a {@link Predicate} on all IDs. All that fail must be removed from this instance.
     *
     * @param test the predicate to check
     */
    @Override
    public void filter( Predicate test )
    {
        // The filter runs in parallel, so the predicate must handle concurrent calls. previous is
        // replaced by a new set.
        previous = (HashSet<ID>)((HashSet<ID>)previous).parallelStream().filter( test ).collect( Collectors.toSet() );
    }

    /**
     * Check if the already existing result is empty.
     *
     * @return true, if has no content.
     */
    @Override
    boolean isPreviousEmpty()
    {
        return ((HashSet<?>)previous).isEmpty();
    }

    /**
     * Release the current content.
     *
     * @param set the set to release
     */
    void clearSet( HashSet<ID> set )
    {
        set.clear();
    }

    /**
     * The current search result.
     *
     * @return the current result list.
     */
    HashSet<ID> getResultSet()
    {
        return (HashSet<ID>)result;
    }

    /**
     * Release the given result.
     *
     * @param obj the HashSet to release
     */
    @Override
    void releaseCollection( Object obj )
    {
        clearSet( (HashSet<ID>)obj );
    }

    @Override
    Object newCollection()
    {
        return newSet();
    }

    /**
     * Gets the result collection.
     *
     * @return the collection
     */
    @Override
    Object getResultCollection()
    {
        return getResultSet();
    }

}
