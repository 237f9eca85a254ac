package com.inet.search.index;

import com.inet.search.command.SearchCondition;

import java.util.HashMap;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link SearchResultHolder} that stores its results with their matches in a {@link HashMap}. A copy made for a
 * part of the search reuses the entries of the holders it was copied from, so the matches of all parts of a search
 * gather in one entry per id.
 *
 * @param <ID> the cache id type
 */
class MapResultHolder<ID> extends SearchResultHolderBase<ID, HashMap<ID, IndexResultEntry<ID>>>
{

    private final IndexSearchEngine<ID> engine;

    /**
     * The holder this one is a copy of, or null.
     */
    private MapResultHolder<ID> outer;

    /**
     * Kept in an array so that all copies share it.
     */
    private final boolean[] limitReached = new boolean[1];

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
    @Override
    HashMap<ID, IndexResultEntry<ID>> createContainer()
    {
        return new HashMap<>();
    }

    /**
     * The map that is changed: the one of an open edit, else the committed one.
     *
     * @return the map
     */
    @Nonnull
    HashMap<ID, IndexResultEntry<ID>> working()
    {
        return pendingContainer != null ? pendingContainer : container;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    SearchResultHolder copyHolder()
    {
        MapResultHolder<ID> copy = (MapResultHolder<ID>)copyWithoutContainer();
        copy.outer = this;
        return copy;
    }

    /**
     * Add an object to the result. An entry that this holder or a holder it was copied from already has receives the
     * match.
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
        HashMap<ID, IndexResultEntry<ID>> map = working();
        IndexResultEntry<ID> entry = map.get( id );
        if( entry == null )
        {
            for( MapResultHolder<ID> holder = outer; holder != null && entry == null; holder = holder.outer )
            {
                entry = holder.working().get( id );
            }
            if( entry == null )
            {
                if( map.size() >= getResultLimit() )
                {
                    limitReached[0] = true;
                    return false;
                }
                entry = new IndexResultEntry<>( id, equals, tag, token, engine, condition );
            }
            else
            {
                entry.addMatch( equals, tag, token, condition );
            }
            map.put( id, entry );
        }
        else
        {
            entry.addMatch( equals, tag, token, condition );
        }
        return true;
    }

    /**
     * Add the entries of the other holder, the OR combination. Each entry counts one more hit of the alternatives.
     *
     * @param right the other holder, must be compatible with this class
     */
    @Override
    void addAllFrom( @Nonnull SearchResultHolder<ID> right )
    {
        HashMap<ID, IndexResultEntry<ID>> map = working();
        ((MapResultHolder<ID>)right).working().forEach( ( id, entry ) -> {
            entry.incrementHitCount();
            map.putIfAbsent( id, entry );
        } );
    }

    /**
     * Keep the entries whose ids the other holder has too, the AND combination.
     *
     * @param right the other holder, must be compatible with this class
     */
    @Override
    void retainAllFrom( @Nonnull SearchResultHolder<ID> right )
    {
        working().keySet().retainAll( ((MapResultHolder<ID>)right).working().keySet() );
    }

    /**
     * Apply a {@link Predicate} on all IDs. All that fail must be removed from this instance.
     *
     * @param test the predicate to check
     */
    @Override
    public void filter( Predicate<ID> test )
    {
        working().keySet().removeIf( test.negate() );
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
     * Break if the limit is reached.
     *
     * @return true, if the result limit was reached during the search.
     */
    boolean isLimitReached()
    {
        return limitReached[0];
    }

    /**
     * Release the given result.
     *
     * @param map the map to release
     */
    @Override
    void resetContainer( @Nonnull HashMap<ID, IndexResultEntry<ID>> map )
    {
        map.clear();
    }

    /**
     * The result after {@link #freeze()}.
     *
     * @return the Collection of the {@link IndexResultEntry}s
     */
    @SuppressWarnings( "unchecked" )
    @Override
    <T> T toResult()
    {
        return (T)frozenContainer.values();
    }
}
