package com.inet.search.index;

import com.inet.search.command.SearchCondition;

import java.util.Collection;
import java.util.HashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link SearchResultHolder} that stores its results with their matches in a {@link HashMap}.
 *
 * @param <ID> the cache id type
 */
class MapResultHolder<ID> extends SearchResultHolderBase
{

    /**
     * Create a new result holder that stores it result in a HashMap.
     *
     * @param engine the engine that holding the data
     */
    MapResultHolder( @Nullable IndexSearchEngine<ID> engine )
    {
        super();
        this.engine = engine;
    }

    /**
     * @return a new map to store the results
     */
    HashMap<ID, IndexResultEntry<ID>> newMap()
    {
        // The new map is presized to the previous result, since a combined result is at most that
        // large.
        if( previous != null )
        {
            int size = ((HashMap<?, ?>)previous).size();
            if( size > 0 )
            {
                return new HashMap<>( size );
            }
        }
        return new HashMap<>();
    }

    /**
     * Calculate the AND combination of this and the given other list.
     * <p>
     * The single {@link HashMap} that this result uses are created by {@link #newMap()} as Upper State or by
     * {@link #add(Object, boolean, String, String, SearchCondition)} as leaf state.
     *
     * @param and the other holder, must be compatible with this class
     */
    @Override
    public void combineAnd( @Nonnull SearchResultHolder and )
    {
        // The other holder's previous entries are copied into current. An entry for an id already
        // there is replaced.
        @SuppressWarnings( "unchecked" )
        HashMap<ID, IndexResultEntry<ID>> map = (HashMap<ID, IndexResultEntry<ID>>)((MapResultHolder<ID>)and).previous;

        ((HashMap<ID, IndexResultEntry<ID>>)current).putAll( map );
    }

    /**
     * Calculate the NOT combination of this and the given other list.
     * <p>
     * The single {@link HashMap} that this result uses are created by {@link #newMap()} as Upper State or by
     * {@link #add(Object, boolean, String, String, SearchCondition)} as leaf state.
     *
     * @param not the other holder, must be compatible with this class
     */
    @Override
    public void combineNot( @Nonnull SearchResultHolder not )
    {
        // The ids are removed from previous in place, and current then becomes that same map.
        @SuppressWarnings( "unchecked" )
        HashMap<ID, IndexResultEntry<ID>> cond = ((HashMap<ID, IndexResultEntry<ID>>)((MapResultHolder<ID>)not).previous);
        ((HashMap<ID, IndexResultEntry<ID>>)previous).keySet().removeAll( cond.keySet() );
        current = previous;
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
        // An id already in previous or current receives this match, unless the holder is frozen. A
        // new entry is created only while acceptAll is set; otherwise an unknown id is ignored.
        IndexResultEntry<ID> entry = ((HashMap<ID, IndexResultEntry<ID>>)previous).get( id );
        if( entry == null && (entry = ((HashMap<ID, IndexResultEntry<ID>>)current).get( id )) == null )
        {
            if( !acceptAll )
            {
                entry = null;
            }
            else
            {
                entry = new IndexResultEntry<ID>( (ID)id, equals, tag, token, engine, condition );
            }
        }
        else if( !frozen )
        {
            entry.addMatch( equals, tag, token, condition );
        }
        if( entry != null )
        {
            // The limit is checked only from level 2 on, and before the entry is inserted, so
            // current never grows past the limit. The check applies even to an id that is already
            // present.
            if( checkLimit && level >= 2 )
            {
                if( ((HashMap<ID, IndexResultEntry<ID>>)current).size() >= getResultLimit() )
                {
                    limitReached = true;
                    return false;
                }
            }
            ((HashMap<ID, IndexResultEntry<ID>>)current).put( (ID)id, entry );
        }
        // A limit of 0 or less stops the search after the first call.
        return getResultLimit() > 0;
    }

    /**
     * Apply a {@link Predicate} on all IDs. All that fail must be removed from this instance.
     *
     * @param test the predicate to check
     */
    @Override
    public void filter( Predicate test )
    {
        @SuppressWarnings( "unchecked" )
        HashMap<ID, IndexResultEntry<ID>> map = (HashMap<ID, IndexResultEntry<ID>>)previous;
        // The filter runs in parallel, so the predicate must handle concurrent calls. previous is
        // replaced by a new map.
        previous = (HashMap<ID, IndexResultEntry<ID>>)map.entrySet().parallelStream().filter( entry -> {
            return test.test( entry.getKey() );
        } ).collect( Collectors.toMap( entry -> entry.getKey(), entry -> entry.getValue() ) );
    }

    /**
     * Check if the already existing result is empty.
     *
     * @return true, if has no content.
     */
    @Override
    boolean isPreviousEmpty()
    {
        @SuppressWarnings( "unchecked" )
        HashMap<ID, IndexResultEntry<ID>> map = (HashMap<ID, IndexResultEntry<ID>>)previous;
        return map.isEmpty();
    }

    /**
     * Release the current content.
     *
     * @param map the map to release
     */
    void clearMap( @Nonnull HashMap<ID, IndexResultEntry<ID>> map )
    {
        map.clear();
    }

    /**
     * Call incrementHitCount on all entries of the existing result.
     */
    void releaseEntries()
    {
        @SuppressWarnings( "unchecked" )
        Collection<IndexResultEntry<ID>> values = ((HashMap<ID, IndexResultEntry<ID>>)previous).values();
        for( IndexResultEntry<ID> id : values )
        {
            id.incrementHitCount();
        }
    }

    /**
     * The current search result.
     *
     * @return the current result list.
     */
    @Nonnull
    Collection<IndexResultEntry<ID>> values2()
    {
        // This returns the live values view of result, not a copy.
        return ((HashMap<?, IndexResultEntry<ID>>)result).values();
    }

    /**
     * Break if the limit is reached.
     *
     * @return true, if the result limit was reached during the current search operation.
     */
    boolean isLimitReached()
    {
        return limitReached;
    }

    /**
     * Prevent adding further matches to the already existing entries.
     */
    void freeze()
    {
        frozen = true;
    }

    private boolean limitReached;

    private final IndexSearchEngine<ID> engine;

    private boolean frozen;

    @Override
    void releaseCollection( Object collection )
    {
        clearMap( (HashMap<ID, IndexResultEntry<ID>>)collection );
    }

    @Override
    Object newCollection()
    {
        return newMap();
    }

    /**
     * Gets the result collection.
     *
     * @return the collection
     */
    @Override
    @Nonnull
    Object getResultCollection()
    {
        return values2();
    }

}
