/*
 * Keeps every group in memory in a UserGroupSearchDataCache and answers all reads from that
 * cache's map. Methods that change a group first look it up (unknown IDs throw
 * IllegalArgumentException), check the rules that apply, write through the persistence, put the
 * returned UserGroupInfo into the cache and then tell the registered listeners. Because the cache
 * and the listeners come after the persistence call, a write that throws leaves both untouched.
 * The cache in turn informs the search engine's listeners, so the group search index follows each
 * change. Checks of names, parents and membership types use the GroupTypeDef registered for a
 * group's type.
 */
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.persistence.UserGroupPersistence;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The group manager over a {@link UserGroupPersistence}. It holds all groups in memory, writes every change through
 * the persistence, keeps the group search index current and tells its listeners.
 */
public class BaseUserGroupManager extends UserGroupManager {

    /**
     * Each write returns the group's new UserGroupInfo, which then replaces the cached one.
     */
    @Nonnull
    private final UserGroupPersistence persistence;

    /**
     * Filled once in the constructor; a type missing here is rejected by getGroupTypeDef.
     */
    @Nonnull
    private final Map<GroupType, GroupTypeDef> groupTypeDefs = new HashMap<>();

    /**
     * Single source for every read; its put and remove also notify the search index listeners.
     */
    @Nonnull
    private final UserGroupSearchDataCache groups;

    @Nonnull
    private final IndexSearchEngine<GUID> searchEngine;

    /**
     * A copy-on-write list lets a listener register or unregister while an event is being sent,
     * since each forEach walks a snapshot.
     */
    private final List<UserGroupEventListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Create the manager.
     *
     * @param persistence the initialized persistence of the groups
     * @param groupTypeDefs the definitions of the supported group types
     * @param groups the cache of all groups, filled from the persistence
     * @param searchEngine the search engine over the cache
     */
    public BaseUserGroupManager( @Nonnull UserGroupPersistence persistence, @Nonnull Collection<GroupTypeDef> groupTypeDefs,
                                 @Nonnull UserGroupSearchDataCache groups, @Nonnull IndexSearchEngine<GUID> searchEngine ) {
        this.persistence = persistence;
        // If two definitions name the same group type, the later one replaces the earlier.
        groupTypeDefs.forEach( def -> this.groupTypeDefs.put( def.getGroupType(), def ) );
        this.groups = groups;
        this.searchEngine = searchEngine;
    }

    @Override
    public GUID createGroup( String groupName, GroupType groupType, MutableUserGroupData metaData ) throws IllegalArgumentException {
        // A null parent makes the new group a top-level group.
        return createGroup( null, groupName, groupType, metaData );
    }

    @Override
    public GUID createGroup( @Nullable GUID parentID, String groupName, GroupType groupType, MutableUserGroupData metaData )
                    throws IllegalArgumentException {
        // All checks run before the ID is created or anything is stored: the type must be
        // supported, the key must not be one of a predefined group, the name must be free under
        // the parent and the parent must be valid.
        GroupTypeDef def = getGroupTypeDef( groupType );
        UserGroupKey key = UserGroupKey.of( groupName, groupType );
        // Predefined groups are asked from the plugin manager on each call, so a name clash is
        // checked by group key, which combines name and type.
        for( PredefinedUserGroup predefined : ServerPluginManager.getInstance().get( PredefinedUserGroup.class ) ) {
            if( predefined.getGroupKey().equals( key ) ) {
                throw new IllegalArgumentException( "a predefined group can not be created: " + groupName );
            }
        }
        // A null group ID excludes no group from the name check, as the new group has no ID yet.
        throwIfNameIsTaken( def, null, parentID, groupName );
        throwIfParentIsInvalid( def, null, parentID );
        GUID groupID = new GUID();
        UserGroupInfo info = persistence.saveNew( groupID, parentID, groupName, groupType, System.currentTimeMillis(), metaData );
        // Cached only after the persistence stored it, so the cache never shows a group that
        // failed to save.
        groups.put( info );
        listeners.forEach( listener -> listener.groupCreated( info ) );
        return groupID;
    }

    @Override
    public void setParentGroup( @Nonnull GUID groupID, @Nullable GUID parentID ) throws IllegalArgumentException {
        UserGroupInfo group = getExistingGroup( groupID );
        GroupTypeDef def = getGroupTypeDef( group.getType() );
        // Passing the group's own ID lets the parent check find cycles; the name check then runs
        // against the new parent's children, skipping the group itself.
        throwIfParentIsInvalid( def, groupID, parentID );
        throwIfNameIsTaken( def, groupID, parentID, group.getName() );
        UserGroupInfo info = persistence.setParentGroup( groupID, parentID, System.currentTimeMillis() );
        groups.put( info );
        listeners.forEach( listener -> listener.groupParentChanged( info ) );
    }

    @Override
    public void deleteGroup( GUID groupID ) {
        // Captured before deletion so the listeners receive the group's last state.
        UserGroupInfo info = getExistingGroup( groupID );
        persistence.delete( groupID );
        groups.remove( groupID );
        listeners.forEach( listener -> listener.groupDeleted( info ) );
    }

    @Override
    public void deactivateGroup( GUID groupID, boolean active ) {
        UserGroupInfo group = getExistingGroup( groupID );
        // Already in the wanted state: nothing is written and no event is sent.
        if( group.isActive() == active ) {
            return;
        }
        long now = System.currentTimeMillis();
        if( !active ) {
            UserGroupInfo info = persistence.deactivate( groupID, false, now );
            groups.put( info );
            listeners.forEach( listener -> listener.groupDeactivated( info ) );
            return;
        }
        // the persistence has no way back from a deactivation, so the group is saved anew under its ID with its
        // members and permissions
        MutableUserGroupData data = new MutableUserGroupData();
        // Copies every field value the group carries into fresh data for the new save.
        group.getIncludedFields().forEach( field -> data.put( field, group.getValue( field ) ) );
        persistence.saveNew( groupID, group.getParentID(), group.getName(), group.getType(), now, data );
        // Rebuilds the member map with each member's membership types so all of them can be
        // written as additions.
        Map<GUID, Set<MembershipType>> members = new HashMap<>();
        group.getMemberIDs().forEach( memberID -> members.put( memberID, group.getMembershipTypes( memberID ) ) );
        persistence.updateMembers( groupID, now, members, Collections.emptyMap() );
        // Permissions are taken including inactive ones; the info from this last write is the one
        // that is cached, and listeners get a data update, not a creation event.
        UserGroupInfo info = persistence.updatePermissions( groupID, now, toKeys( group.getPermissionsIncludingInactive() ), Collections.emptySet() );
        groups.put( info );
        listeners.forEach( listener -> listener.groupDataUpdated( info ) );
    }

    @Override
    public void renameGroup( GUID groupID, String name ) {
        UserGroupInfo group = getExistingGroup( groupID );
        // The name is checked for validity before its uniqueness under the group's current parent.
        UserGroupKey.throwIfGroupNameIsInvalid( name );
        throwIfNameIsTaken( getGroupTypeDef( group.getType() ), groupID, group.getParentID(), name );
        UserGroupInfo info = persistence.setGroupName( groupID, name, System.currentTimeMillis() );
        groups.put( info );
        // The old name comes from the info read before the rename.
        listeners.forEach( listener -> listener.groupRenamed( group.getName(), info ) );
    }

    @Override
    public void addUserToGroup( GUID groupID, GUID userAccountID, MembershipType... membershipTypes ) {
        // The varargs become a set for the one user, e.g. addUserToGroup(g, u, A) adds {u: {A}};
        // with no types the set is empty and passes the type check.
        updateGroupMembers( groupID, Collections.singletonMap( userAccountID, new HashSet<>( List.of( membershipTypes ) ) ),
                            Collections.emptyMap() );
    }

    @Override
    public void removeUserFromGroup( GUID groupID, GUID userAccountID, MembershipType... membershipTypes ) {
        updateGroupMembers( groupID, Collections.emptyMap(),
                            Collections.singletonMap( userAccountID, new HashSet<>( List.of( membershipTypes ) ) ) );
    }

    @Override
    public void updateGroupData( GUID groupID, MutableUserGroupData newData ) {
        getExistingGroup( groupID );
        UserGroupInfo info = persistence.updateGroupData( groupID, System.currentTimeMillis(), newData );
        groups.put( info );
        listeners.forEach( listener -> listener.groupDataUpdated( info ) );
    }

    @Override
    public void updateGroupMembers( GUID groupID, Map<GUID, Set<MembershipType>> addData, Map<GUID, Set<MembershipType>> removeData ) {
        // Only the types to add are checked against the group type's membership types; removals
        // are passed on as given.
        GroupTypeDef def = getGroupTypeDef( getExistingGroup( groupID ).getType() );
        addData.values().forEach( types -> {
            // Example: a type allowing {A, B} accepts an add of {A} but rejects {A, C} before
            // anything is written.
            if( !def.getMembershipTypes().containsAll( types ) ) {
                throw new IllegalArgumentException( "membership types " + types + " are not all of group type " + def.getGroupType() );
            }
        } );
        UserGroupInfo info = persistence.updateMembers( groupID, System.currentTimeMillis(), addData, removeData );
        groups.put( info );
        listeners.forEach( listener -> listener.groupMembersUpdated( info, addData, removeData ) );
    }

    @Override
    public void updateUserGroupMembership( GUID userAccountID, Map<GUID, Set<MembershipType>> addData,
                                           Map<GUID, Set<MembershipType>> removeData ) {
        // Each group is a separate write and event; additions run before removals, and if one
        // group fails, the groups already handled stay changed.
        addData.forEach( ( groupID, types ) -> updateGroupMembers( groupID, Collections.singletonMap( userAccountID, types ),
                                                                   Collections.emptyMap() ) );
        removeData.forEach( ( groupID, types ) -> updateGroupMembers( groupID, Collections.emptyMap(),
                                                                      Collections.singletonMap( userAccountID, types ) ) );
    }

    @Override
    public void updateGroupPermissions( GUID groupID, Set<Permission> add, Set<Permission> remove ) {
        getExistingGroup( groupID );
        // The persistence stores permissions by key only.
        UserGroupInfo info = persistence.updatePermissions( groupID, System.currentTimeMillis(), toKeys( add ), toKeys( remove ) );
        groups.put( info );
        listeners.forEach( listener -> listener.groupDataUpdated( info ) );
    }

    @Override
    public void removeUserFromAllGroups( GUID userAccountID ) {
        // Asks with false, false so inactive accounts and deactivated groups are included; each
        // group then gets a removal with an empty type set for the user.
        for( UserGroupInfo group : getGroupsForUser( userAccountID, false, false ) ) {
            updateGroupMembers( group.getID(), Collections.emptyMap(), Collections.singletonMap( userAccountID, Collections.emptySet() ) );
        }
    }

    @Override
    public @Nonnull Map<String, String> getAllGroupDisplayNames() {
        Map<String, String> names = new HashMap<>();
        // Only active groups; if two groups share a key, whichever is visited last keeps the
        // entry.
        getAllGroups().forEach( group -> names.put( group.getKey(), group.getDisplayName() ) );
        return names;
    }

    @Override
    public Set<UserGroupInfo> getAllGroups() {
        return filter( null, true );
    }

    @Override
    public Set<UserGroupInfo> getAllGroupsIncludingDeactivated() {
        return filter( null, false );
    }

    @Override
    public Set<UserGroupInfo> getGroups( GroupType type ) {
        return filter( type, true );
    }

    @Override
    public Set<UserGroupInfo> getGroupsIncludingDeactivated( GroupType type ) {
        return filter( type, false );
    }

    @Override
    public Set<UserGroupInfo> getGroupsForUser( GUID userAccountID, boolean onlyActiveAccounts, boolean excludeDeactivatedGroup ) {
        if( onlyActiveAccounts ) {
            // With onlyActiveAccounts, an unknown or inactive account yields an empty set without
            // scanning the groups.
            UserAccount account = UserManager.getInstance().getUserAccount( userAccountID );
            if( account == null || !account.isActive() ) {
                return new HashSet<>();
            }
        }
        // The excludeDeactivatedGroup flag is passed as the onlyActive filter of filter.
        return filter( null, excludeDeactivatedGroup ).stream().filter( group -> group.hasMember( userAccountID ) )
                                                      .collect( Collectors.toSet() );
    }

    @Override
    public UserGroupInfo getGroup( GUID guid ) {
        // A null ID returns null instead of reaching the map.
        return guid == null ? null : groups.getGroups().get( guid );
    }

    @Override
    public UserGroupInfo getGroup( String groupName, GroupType type ) {
        UserGroupKey key = UserGroupKey.of( groupName, type );
        // Linear scan; when names are not unique, which match is returned depends on the map's
        // iteration order.
        return groups.getGroups().values().stream().filter( group -> group.getGroupKey().equals( key ) ).findFirst().orElse( null );
    }

    @Override
    public void registerListener( UserGroupEventListener listener ) {
        listeners.add( listener );
    }

    @Override
    public void unregisterListener( UserGroupEventListener listener ) {
        listeners.remove( listener );
    }

    @Override
    public List<UserGroupField<?>> getAllFields() {
        List<UserGroupField<?>> fields = new ArrayList<>();
        // A new list is built from the plugin manager on every call.
        for( UserGroupField<?> field : ServerPluginManager.getInstance().get( UserGroupField.class ) ) {
            fields.add( field );
        }
        return fields;
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public <T> UserGroupField<T> getField( String key ) {
        for( UserGroupField<?> field : getAllFields() ) {
            if( field.getKey().equals( key ) ) {
                return (UserGroupField<T>)field;
            }
        }
        return null;
    }

    @Override
    public SearchResult<GUID> search( String text, List<SearchExpression> ids, List<SearchExpression> commands, int limit, SearchID searchID,
                                      @Nonnull Set<SearchTag> ignoredFields, @Nullable List<TokenMatcher<GUID>> permissionCommands ) {
        // A null text is searched as an empty text.
        SearchCommand command = new TextSearchCommandBuilder( searchEngine, text == null ? "" : text ).build();
        AndSearchExpression expression = command.getSearchExpression();
        Set<String> ignoredTags = ignoredFields.stream().map( SearchTag::getTag ).collect( Collectors.toSet() );
        // Conditions whose left operand is an ignored tag are dropped from the parsed expression,
        // so they no longer restrict the result.
        expression.removeIf( e -> e instanceof SearchCondition && ignoredTags.contains( ((SearchCondition)e).getLeftOperand() ) );
        // The given IDs are OR-ed into one expression, which is AND-ed with the text conditions.
        if( ids != null ) {
            OrSearchExpression anyOfIDs = new OrSearchExpression();
            anyOfIDs.addAll( ids );
            expression.add( anyOfIDs );
        }
        if( commands != null ) {
            // Extra commands are AND-ed to the same expression.
            expression.addAll( commands );
        }
        SearchResult<GUID> result = searchEngine.search( command );
        List<SearchResultEntry<GUID>> entries = result.getEntries();
        // A limit of zero or less means no limit; with limit 10 and 25 entries, a copy of the
        // first 10 is returned and flagged as cut.
        if( limit > 0 && entries.size() > limit ) {
            return new SearchResult<>( new ArrayList<>( entries.subList( 0, limit ) ), true );
        }
        return result;
    }

    @Override
    public SearchResult<GUID> search( String text, List<SearchExpression> ids, List<SearchExpression> commands, int limit, SearchID searchID ) {
        // No ignored fields and no permission commands.
        return search( text, ids, commands, limit, searchID, Collections.emptySet(), null );
    }

    @Override
    public IndexSearchEngine<GUID> getSearchEngine() {
        return searchEngine;
    }

    /**
     * The definition of a group type.
     */
    private @Nonnull GroupTypeDef getGroupTypeDef( GroupType type ) {
        GroupTypeDef def = groupTypeDefs.get( type );
        if( def == null ) {
            throw new IllegalArgumentException( "unsupported group type: " + type );
        }
        return def;
    }

    /**
     * The group of an ID that must exist.
     */
    private @Nonnull UserGroupInfo getExistingGroup( GUID groupID ) {
        // Also throws for a null ID, since getGroup returns null for it.
        UserGroupInfo group = getGroup( groupID );
        if( group == null ) {
            throw new IllegalArgumentException( "unknown group: " + groupID );
        }
        return group;
    }

    /**
     * Unless the type allows non-unique names, another group of the type under the same parent must not have the name.
     */
    private void throwIfNameIsTaken( GroupTypeDef def, @Nullable GUID groupID, @Nullable GUID parentID, String name ) {
        // Group keys combine name and type, so the same name in another type never clashes.
        UserGroupKey key = UserGroupKey.of( name, def.getGroupType() );
        if( def.allowsNonUniqueNames() ) {
            return;
        }
        for( UserGroupInfo group : groups.getGroups().values() ) {
            // Objects.equals treats two null parents as equal, so top-level groups of a type share
            // one namespace; a null groupID never equals an existing ID.
            if( !group.getID().equals( groupID ) && Objects.equals( group.getParentID(), parentID ) && group.getGroupKey().equals( key ) ) {
                throw new IllegalArgumentException( "a group of this type with this name already exists: " + name );
            }
        }
    }

    /**
     * The parent must be a group of the same type, not the group itself or one below it, and its level must leave room
     * for a child within the type's maximum tree level.
     */
    private void throwIfParentIsInvalid( GroupTypeDef def, @Nullable GUID groupID, @Nullable GUID parentID ) {
        // Walks up from the proposed parent; level counts the ancestors visited, parent included,
        // and an unknown ancestor ID throws.
        int level = 0;
        for( GUID id = parentID; id != null; ) {
            UserGroupInfo parent = getExistingGroup( id );
            // Meeting the moved group among the ancestors means the move would create a cycle.
            if( id.equals( groupID ) ) {
                throw new IllegalArgumentException( "a group can not be below itself: " + groupID );
            }
            if( !parent.getType().equals( def.getGroupType() ) ) {
                throw new IllegalArgumentException( "the parent group is of another type: " + parent.getType() );
            }
            // With a maximum tree level of 2, a top-level parent counts 1 and a parent with one
            // top-level ancestor counts 2, both allowed; one more ancestor makes 3 and throws.
            if( ++level > def.getMaxTreeLevel() ) {
                throw new IllegalArgumentException( "groups of type " + def.getGroupType() + " can not be nested deeper than "
                                                    + def.getMaxTreeLevel() );
            }
            id = parent.getParentID();
        }
    }

    /**
     * The groups, optionally of one type only and without the deactivated ones.
     */
    private @Nonnull Set<UserGroupInfo> filter( @Nullable GroupType type, boolean onlyActive ) {
        // A null type keeps all types; onlyActive false keeps deactivated groups too.
        return groups.getGroups().values().stream().filter( group -> type == null || type.equals( group.getType() ) )
                     .filter( group -> !onlyActive || group.isActive() ).collect( Collectors.toSet() );
    }

    /**
     * The keys of permissions.
     */
    private static @Nonnull Set<String> toKeys( @Nonnull Set<Permission> permissions ) {
        // Keys are collected into a set, so permissions sharing a key collapse into one.
        return permissions.stream().map( Permission::getKey ).collect( Collectors.toSet() );
    }
}
