package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.CollectionSearchTokenizer;
import com.inet.search.tokenizers.PermissionSearchTokenizer;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The user groups as the group search engine indexes them. It holds the cache of all groups of a
 * {@link UserGroupManager} and tells the engine of every change.
 */
public class UserGroupSearchDataCache extends AbstractSearchDataCache<GUID> {

    /**
     * The tag of the group name, searched in a free text search.
     */
    public static final SearchTag TAG_NAME = new SearchTag( "name", 100, () -> "name" );

    /**
     * The tag of the group type name.
     */
    public static final SearchTag TAG_TYPE = new SearchTag( "type", 50 );

    /**
     * The tag of the IDs of the members.
     */
    public static final SearchTag TAG_MEMBER = new SearchTag( "member", new CollectionSearchTokenizer(), 10 );

    /**
     * The tag of the permission keys.
     */
    public static final SearchTag TAG_PERMISSION = new SearchTag( "permission", new PermissionSearchTokenizer(), 10 );

    @Nonnull
    private final Map<GUID, UserGroupInfo> groups;

    /**
     * Create the cache over a map of the groups.
     *
     * @param groups the groups by ID; changed through {@link #put(UserGroupInfo)} and {@link #remove(GUID)}
     */
    public UserGroupSearchDataCache( @Nonnull Map<GUID, UserGroupInfo> groups ) {
        this.groups = groups;
    }

    /**
     * Returns the tags of the index: name, type, member, permission and the search tags of the group fields.
     *
     * @return the tags
     */
    public static @Nonnull List<SearchTag> getTags() {
        List<SearchTag> tags = new ArrayList<>( List.of( TAG_NAME, TAG_TYPE, TAG_MEMBER, TAG_PERMISSION ) );
        for( UserGroupField<?> field : ServerPluginManager.getInstance().get( UserGroupField.class ) ) {
            tags.add( field.getSearchTag() );
        }
        return tags;
    }

    /**
     * Returns the map of the groups by ID.
     *
     * @return the map
     */
    public @Nonnull Map<GUID, UserGroupInfo> getGroups() {
        return groups;
    }

    @Override
    public @Nullable Map<String, Object> getCacheEntry( @Nonnull GUID id ) {
        UserGroupInfo info = groups.get( id );
        return info == null ? null : toEntry( info );
    }

    @Override
    public @Nonnull Iterator<GUID> iterator() {
        return groups.keySet().iterator();
    }

    /**
     * Adds or replaces a group and tells the listeners.
     *
     * @param info the group
     */
    public void put( @Nonnull UserGroupInfo info ) {
        UserGroupInfo old = groups.put( info.getID(), info );
        Map<String, Object> entry = toEntry( info );
        for( SearchDataCacheChangeListener<GUID> listener : getListeners() ) {
            if( old == null ) {
                listener.entryAdded( info.getID(), entry );
            } else {
                listener.entryChanged( info.getID(), toEntry( old ), entry );
            }
        }
    }

    /**
     * Removes a group and tells the listeners.
     *
     * @param id the ID of the group
     */
    public void remove( @Nonnull GUID id ) {
        if( groups.remove( id ) != null ) {
            for( SearchDataCacheChangeListener<GUID> listener : getListeners() ) {
                listener.entryRemovedCompletely( id );
            }
        }
    }

    /**
     * The values of a group by tag name.
     */
    private static @Nonnull Map<String, Object> toEntry( @Nonnull UserGroupInfo info ) {
        Map<String, Object> entry = new HashMap<>();
        entry.put( TAG_NAME.getTag(), info.getName() );
        entry.put( TAG_TYPE.getTag(), info.getType().getName() );
        entry.put( TAG_MEMBER.getTag(), info.getMemberIDs() );
        entry.put( TAG_PERMISSION.getTag(), info.getPermissions() );
        for( UserGroupField<Object> field : info.getIncludedFields() ) {
            entry.put( field.getSearchTag().getTag(), info.getValue( field ) );
        }
        return entry;
    }
}
