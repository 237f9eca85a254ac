package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.search.veto.UserSearchIndexVetoPower;
import com.inet.usersandgroups.api.BaseUserGroupManagerFactory;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.UserGroupManagerFactory;
import com.inet.usersandgroups.api.UserManagerFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Administration for user groups.
 */
@InternalApi
public abstract class UserGroupManager {

    /**
     * This is a holder class. The JVM builds both managers on first access to it and runs the
     * initializers under its class-initialization lock, so each manager is created once without
     * extra locking.
     */
    private static class InstanceHolder
    {
        static UserGroupManager instance = createManager( false );

        /**
         * This line must stay below instance. createManager(true) may return instance, and static
         * fields initialize in textual order, so moving this line first would store null.
         */
        static UserGroupManager recoveryInstance = createManager( true );

        private static UserGroupManager createManager( boolean recovery )
        {
            // In help center mode there is one base manager without a search index veto, shared by
            // both getters.
            if( ConfigurationManager.isHelpCenterMode() )
            {
                return recovery ? instance : createBaseManager();
            }
            else if( ConfigurationManager.isRecoveryMode() )
            {
                // In recovery mode only the recovery instance comes from the factory with the
                // veto. The normal instance is a base manager without one.
                if( recovery )
                {
                    return createFromFactory( recovery );
                }
                else
                {
                    return createBaseManager();
                }
            }
            else
            {
                // In normal mode one factory-built manager with the veto is returned by both
                // getters.
                return recovery ? instance : createFromFactory( recovery );
            }
        }

        private static UserGroupManager createBaseManager()
        {
            return new BaseUserGroupManagerFactory().createManager( false, null );
        }

        private static UserGroupManager createFromFactory( boolean recovery )
        {
            UserGroupManagerFactory factory =
                                             ServerPluginManager.getInstance().getOptionalInstance( UserGroupManagerFactory.class );
            if( factory == null )
            {
                // Without a registered factory plugin the base factory is used, so a missing
                // plugin does not leave the factory null.
                factory = new BaseUserGroupManagerFactory();
            }
            // searchIndexVeto is only handed to factory-built managers. Managers from
            // createBaseManager get null instead.
            return factory.createManager( recovery, searchIndexVeto );
        }

    }

    /**
     * This field must be declared before vetoPower, which receives it in its initializer. Swapping
     * the two would pass null.
     */
    private static SearchIndexVeto searchIndexVeto = new SearchIndexVeto( "User Group Search Index" );

    private static UserSearchIndexVetoPower vetoPower = new UserSearchIndexVetoPower( searchIndexVeto,
                                                                                     () -> {
                                                                                         // When run, the callback forces InstanceHolder to
                                                                                         // build both managers, so both exist once it
                                                                                         // returns.
                                                                                         UserGroupManager.getInstance();
                                                                                         UserGroupManager.getRecoveryEnabledInstance();
                                                                                     } );

    /**
     * This is a plain flag without locking, so concurrent first callers may both run the lookup
     * below.
     */
    private static boolean initialized;

    /**
     * The veto power for this module
     * 
     * @return the veto power
     */
    public static UserSearchIndexVetoPower getVetoPower()
    {
        return vetoPower;
    }

    /**
     * Make sure that {@link UserManagerFactory} is present before creating the instance.
     */
    private static void ensureInitialized()
    {
        if( initialized )
        {
            return;
        }
        // The result is discarded. The call only makes sure UserManagerFactory is looked up before
        // any group manager is built.
        ServerPluginManager.getInstance().getOptionalInstance( UserManagerFactory.class );
        initialized = true;
    }

    /**
     * Get the shared instance.
     * 
     * @return the instance
     */
    public static UserGroupManager getInstance()
    {
        // This must run before InstanceHolder is touched, since that first access builds both
        // managers.
        ensureInitialized();
        return InstanceHolder.instance;
    }

    /**
     * Get the shared instance which is enabled to be active even on recovery mode.
     * 
     * @return the instance
     */
    public static UserGroupManager getRecoveryEnabledInstance()
    {
        ensureInitialized();
        return InstanceHolder.recoveryInstance;
    }

    /**
     * Create a group with the given metadata
     * 
     * @param groupName The name of the group that is unique if it is a authentication group.
     *            The name is also used for displaying the group to groups.
     * @param groupType the type of the group
     * @param metaData Data of the group
     * @return guid of the created group
     * @throws IllegalArgumentException if group is a predefined group
     */
    public abstract GUID createGroup( String groupName, GroupType groupType, MutableUserGroupData metaData )
            throws IllegalArgumentException;

    /**
     * Create a group with the given metadata
     *
     * @param parentID the id of the parent group
     * @param groupName The name of the group that is unique within the parent group and type.
     *            The name is also used for displaying the group to groups.
     * @param groupType the type of the group
     * @param metaData Data of the group
     * @return guid of the created group
     * @throws IllegalArgumentException if group is a predefined group or parent-child type binding is wrong
     */
    public abstract GUID createGroup( @Nullable GUID parentID, String groupName, GroupType groupType, MutableUserGroupData metaData )
            throws IllegalArgumentException;

    /**
     * Sets or removes the parent.
     * 
     * @param groupID the group ID, cannot be <code>null</code>
     * @param parentID the ID of the parent or <code>null</code>, if the parent should be removed.
     * @throws IllegalArgumentException if parent-child type binding is not correct
     */
    public abstract void setParentGroup( @Nonnull GUID groupID, @Nullable GUID parentID )
            throws IllegalArgumentException;

    /**
     * Delete a group given by its unique guid.
     *
     * @param groupID of the group to remove from the manager.
     */
    public abstract void deleteGroup( GUID groupID );

    /**
     * Deactivate (or reactivate) a group given by its unique guid.
     *
     * @param groupID of the group to deactivate/reactivate from the manager.
     * @param active true for activating, false for deactivating
     */
    public abstract void deactivateGroup( GUID groupID, boolean active );

    /**
     * Rename a group given by its unique guid.
     *
     * @param groupID of the group to rename.
     * @param name the new name fot he group
     */
    public abstract void renameGroup( GUID groupID, String name );

    /**
     * Add user to a group.
     * @param groupID guid of the group.
     * @param userAccountID of the user to add.
     * @param membershipTypes the new roles that the user should have in the group
     */
    public abstract void addUserToGroup( GUID groupID, GUID userAccountID, MembershipType... membershipTypes );

    /**
     * Remove a user from the list of users belonging to the group with the given guid.
     * @param groupID of the group to modify.
     * @param userAccountID of the member to remove.
     * @param membershipTypes the roles that the user should loose in the group
     */
    public abstract void removeUserFromGroup( GUID groupID, GUID userAccountID, MembershipType... membershipTypes );

    /**
     * Update group metadata
     * @param groupID the group ID.
     * @param newData the new group metadata.
     */
    public abstract void updateGroupData( GUID groupID, MutableUserGroupData newData );

    /**
     * Updates group members with new data including extended roles.
     * 
     * @param groupID the group ID.
     * @param addData Added members and their roles.
     * @param removeData Removed members and their roles.
     */
    public abstract void updateGroupMembers( GUID groupID, Map<GUID, Set<MembershipType>> addData,
                                             Map<GUID, Set<MembershipType>> removeData );

    /**
     * Updates a user's groups with new data including extended roles.
     *
     * @param userAccountID the user ID.
     * @param addData Added groups and their roles.
     * @param removeData Removed groups and their roles.
     */
    public abstract void updateUserGroupMembership( GUID userAccountID, Map<GUID, Set<MembershipType>> addData,
                                                    Map<GUID, Set<MembershipType>> removeData );

    /**
     * Update permissions for a group.
     * @param groupID the id of the group to change the permissions.
     * @param add all permissions which should be added to the group.
     * @param remove all permissions which should be removed from the group.
     */
    public abstract void updateGroupPermissions( GUID groupID, Set<Permission> add, Set<Permission> remove );

    /**
     * Remove a user from all groups the user is a member of.
     * @param userAccountID the id of the user to delete.
     */
    public abstract void removeUserFromAllGroups( GUID userAccountID );

    /**
     * Fetches all group displayed name mapped by their guid.
     * 
     * @return the map.
     */
    @Nonnull
    public abstract Map<String, String> getAllGroupDisplayNames();

    /**
     * Fetches all group info instances which are not deactivated for administration.
     * 
     * @return a collection of all group info available in the system
     */
    public abstract Set<UserGroupInfo> getAllGroups();

    /**
     * Fetches all group info instances which are also deactivated for administration.
     * 
     * @return a collection of all group info available in the system
     */
    public abstract Set<UserGroupInfo> getAllGroupsIncludingDeactivated();

    /**
     * Fetches all group infos for a specific group type.
     * 
     * @param type the type of the groups.
     * @return a collection of group infos of this type.
     */
    public abstract Set<UserGroupInfo> getGroups( GroupType type );

    /**
     * Fetches all group infos for a specific group type. This method does also returns deactivated groups
     * 
     * @param type the type of the groups.
     * @return a collection of group infos of this type.
     */
    public abstract Set<UserGroupInfo> getGroupsIncludingDeactivated( GroupType type );

    /**
     * @param userAccountID the GUID of the user.
     * @return a list of groups the given user is a member of.
     */
    public Set<UserGroupInfo> getGroupsForUser( GUID userAccountID ) {
        // By default accounts need not be active, and deactivated groups are left out.
        return getGroupsForUser(userAccountID , false, true );
    }

    /**
     * @param userAccountID the GUID of the user.
     * @return a list of groups the given user is a member of (See {@link UserGroupInfo#getMemberIDs()} ). This method
     *         also returns deactivated groups
     */
    public Set<UserGroupInfo> getGroupsForUserIncludingDeactivated(GUID userAccountID) {
        return getGroupsForUser(userAccountID , false, false );
    }

    /**
     * Fetches the list of groups the given user is a member of.
     *
     *
     * @param userAccountID the GUID of the user.
     * @param onlyActiveAccounts if true, the user accounts have to be active as well
     * @param excludeDeactivatedGroup true = exclude deactivated groups
     * @return a list of groups the given user is a member of.
     */
    public abstract Set<UserGroupInfo> getGroupsForUser( GUID userAccountID, boolean onlyActiveAccounts, boolean excludeDeactivatedGroup );

    /**
     *
     * @param guid the GUID of the group.
     * @return the group information entry for the given guid or null, if no element was registered with that GUID.
     */
    public abstract UserGroupInfo getGroup( GUID guid );

    /**
     * Find the GroupInfo with the given name and type or null if no group found.
     * 
     * @param groupName the name of the group to search
     * @param type the type of the group.
     * @return the GroupInfo
     */
    public abstract UserGroupInfo getGroup( String groupName, GroupType type );

    /**
     * Find the GroupInfo for the full group key or null if no group found.
     *
     * @param groupKey the key of the group to search.
     * @return the GroupInfo for this key
     */
    public UserGroupInfo getGroup( @Nonnull UserGroupKey groupKey )
    {
        // groupKey must not be null. The lookup uses the name and type exactly as stored in the
        // key.
        return getGroup( groupKey.getName(), groupKey.getType() );
    }

    /**
     * Adds a listener to group infos change events.
     * @param listener the listener to add.
     */
    public abstract void registerListener( UserGroupEventListener listener );

    /**
     * Removes a listener from group infos change events.
     * @param listener the listener to remove.
     */
    public abstract void unregisterListener( UserGroupEventListener listener );

    /**
     * @return all available search fields
     */
    public abstract List<UserGroupField<?>> getAllFields();

    /**
     * Get the clone object of the user group field that match the key. For search fields with secondary values like
     * groups for a user and permission search, a UserGroupField is returned even if the real search field is a
     * {@link SearchTwoValueField} or {@link SearchThreeValueField}.<br>
     *
     * The primary field name is used for the given key.
     *
     * @param key primary name of the field
     * @return new {@link UserGroupField} clone of the requested field
     * @param <T> the getValue type
     * @see UserGroupField#getCopy()
     */
    public abstract <T> UserGroupField<T> getField( String key );

    /**
     * Search GUIDs for the given search phrase. If no field is enabled, all fields are searched (per default).
     *
     * @param text the text to search in defined fields. If the text with field info matches an empty set of ids, so
     *            matches text without field information. If the text is empty, only all ids match.
     * @param ids a search on a limited number of ids. If ids is null, all ids match.
     * @param commands a limited number of search commands. Each of them is only added to the visible search results and
     *            may be more than one. If commands is empty, all commands are allowed.
     * @param limit limit the number of results, if less or equal 0 no limits exists.
     * @param searchID Information id information about the user that started the search and is allowed to search. If
     *            null, only internal values can be searched.
     * @param ignoredFields optional fields that should not be included in this search request
     * @param permissionCommands allows search for internal permissions values with a public search id.
     * @return the search result as a iterable with the guids
     */
    public abstract SearchResult<GUID> search( String text, List<SearchExpression> ids, List<SearchExpression> commands, int limit, SearchID searchID,
                                               @Nonnull Set<SearchTag> ignoredFields, @Nullable List<TokenMatcher<GUID>> permissionCommands );

    /**
     * Search GUIDs.
     *
     * @param text the text to search
     * @param ids a search on a limited number of ids. If ids is null, all ids match.
     * @param commands a limited number of search commands. Each of them is only added to the visible search results and
     *            may be more than one. If commands is empty, all commands are allowed.
     * @param limit limit the number of results, if less or equal 0 no limits exists.
     * @param searchID Information id information about the user that started the search and is allowed to search. If
     *            null, only internal values can be searched.
     * @return the search result as a iterable with the guids
     */
    public abstract SearchResult<GUID> search( String text, List<SearchExpression> ids, List<SearchExpression> commands, int limit, SearchID searchID );

    /**
     * Gets the internal used search engine. Please prefer the {@link #search(String, List, List, int, SearchID)} method
     * in user interfaces or remove the {@link SearchIndexVeto} if the engine is permanently changed!
     * 
     * @return the link to the index engine.
     */
    public abstract IndexSearchEngine<GUID> getSearchEngine();

    /**
     * Optional get the count of indexed entries in the search index.
     * 
     * @return the count of entries in the search
     */
    public int getIndexCount()
    {
        // This relies on getSearchEngine returning an engine. A null engine throws
        // NullPointerException here.
        return getSearchEngine().getIndexCountOfIDs();
    }

    /**
     * Clear all caches and force a reload of the the data. Not supported by default.
     * 
     * @throws IOException if the reset failed
     */
    public void hardReset() throws IOException
    {
        // Implementations that support a reset override this. The default throws the unchecked
        // UnsupportedOperationException, not IOException, so callers that only catch IOException
        // still see it.
        throw new UnsupportedOperationException();
    }

    /**
     * Get the full display name of the group. The full display name of a group shows the group with parent/child
     * relations in an expanded form like "Europe \ Germany \ Berlin". This is different from the method
     * {@link UserGroupInfo#getDisplayName()} which shows the simple name of the group, in this example "Berlin".
     * <p>
     * If the group info has no parent, the display name is return.
     *
     * @param groupInfo the group info of the group to fetch the full display name
     * @return the full display name of the group
     */
    public String getFullDisplayName( @Nonnull UserGroupInfo groupInfo )
    {
        GUID parentID = groupInfo.getParentID();
        // A parent ID that no longer resolves ends the chain here, so the name is shown as if the
        // group had no parent.
        UserGroupInfo parent = parentID == null ? null : getGroup( parentID );
        if( parent == null )
        {
            return groupInfo.getDisplayName();
        }
        // Parent links must not form a cycle, since the recursion stops only at a group without a
        // resolvable parent. Example: Berlin under Germany under Europe gives "Europe \ Germany \
        // Berlin". The literal "\\" yields one backslash.
        return getFullDisplayName( parent ) + " \\ " + groupInfo.getDisplayName();
    }
}
