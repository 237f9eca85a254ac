package com.inet.search.index;

import com.inet.search.SearchDataCacheChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Collects changes and replays them later to another listener.
 *
 * @param <ID> the data id type
 */
class ChangeBuffer<ID> implements SearchDataCacheChangeListener<ID>
{

    /**
     * One recorded change. Which of the two entries is null decides the callback used on replay.
     */
    private static class ChangeRecord<ID>
    {
        @Nonnull
        private ID cacheId;

        private Map<String, Object> oldEntry;

        private Map<String, Object> newEntry;

    }

    /**
     * Adds are synchronized. replayTo holds the same lock, so changes arriving during a replay
     * wait until it ends.
     */
    private List<ChangeRecord<ID>> entries = Collections.synchronizedList( new ArrayList<>() );

    /**
     * A new entity was added.
     *
     * @param cacheId the data id
     * @param newEntry the input data
     */
    @Override
    public void entryAdded( @Nonnull ID cacheId, Map<String, Object> newEntry )
    {
        entryChanged( cacheId, null, newEntry );
    }

    /**
     * An entity was removed.
     *
     * @param cacheId the data id
     * @param oldEntry the old input data
     */
    @Override
    public void entryRemoved( @Nonnull ID cacheId, Map<String, Object> oldEntry )
    {
        entryChanged( cacheId, oldEntry, null );
    }

    /**
     * An entity was changed, record a copy of the change.
     *
     * @param cacheId the data id
     * @param oldEntry the old input data, can be null
     * @param newEntry the new input data, can be null to indicate removing
     */
    @Override
    public void entryChanged( @Nonnull ID cacheId, Map<String, Object> oldEntry, Map<String, Object> newEntry )
    {
        ChangeRecord<ID> record = new ChangeRecord<>();
        record.cacheId = cacheId;
        // Shallow copies, so later changes to the caller's maps do not alter the record. The
        // values themselves are shared.
        record.oldEntry = copyOf( oldEntry );
        record.newEntry = copyOf( newEntry );
        entries.add( record );
    }

    /**
     * The entity was completly removed.
     *
     * @param cacheId data id
     */
    @Override
    public void entryRemovedCompletely( @Nonnull ID cacheId )
    {
        // Both entries null marks a complete removal on replay.
        entryChanged( cacheId, null, null );

    }

    /**
     * replay the changes to another listener
     *
     * @param next the next listener
     */
    void replayTo( SearchDataCacheChangeListener<ID> next )
    {
        // Entries are not cleared, so replaying twice delivers every change twice.
        synchronized( entries )
        {
            for( ChangeRecord<ID> record : entries )
            {
                // Old null with new null replays as a complete removal. This includes entryAdded
                // with a null entry.
                if( record.oldEntry == null )
                {
                    if( record.newEntry == null )
                    {
                        next.entryRemovedCompletely( record.cacheId );
                    }
                    else
                    {
                        next.entryAdded( record.cacheId, record.newEntry );
                    }
                }
                else if( record.newEntry == null )
                {
                    next.entryRemoved( record.cacheId, record.oldEntry );
                }
                else
                {
                    next.entryChanged( record.cacheId, record.oldEntry, record.newEntry );
                }
            }
        }
    }

    /**
     * Creates a copy of the specified map.
     *
     * @param map the map to copy, can be null
     * @return the copy, null if the input has null value
     */
    private static Map<String, Object> copyOf( Map<String, Object> map )
    {
        return map == null ? null : new HashMap<>( map );
    }

}
