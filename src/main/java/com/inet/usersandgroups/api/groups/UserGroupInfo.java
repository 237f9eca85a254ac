package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.lib.i18n.DisplayableKey;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Describes the basic properties of a user group.
 * 
 *
 */
public class UserGroupInfo implements DisplayableKey<String> {

    /**
     * Shared by all instances and filled from the plugin manager on first use of getDisplayName;
     * groups registered later are not picked up.
     */
    private static Map<UserGroupKey, PredefinedUserGroup> groupsByKey;

    @Nonnull
    private final GUID groupID;

    private final GUID parentID;

    @Nonnull
    private final String groupName;

    private final GroupType groupType;

    private final long lastModified;

    private final boolean active;

    private final UserGroupMembership membership;

    private final MutableUserGroupData groupData;

    @Nonnull
    private final Set<Permission> permissionsIncludingInactive;

    /**
     * Filled lazily by getPermissions; a concurrent first call may compute it twice, with the same
     * result.
     */
    private Set<Permission> permissionCache;

    /**
     * @return a new {@link UserGroupInfo}
     */
    public static UserGroupInfo create( @Nullable GUID parentID,
                                        @Nonnull GUID groupID,
                                        @Nonnull String groupName,
                                        @Nonnull GroupType groupType,
                                        long lastModified,
                                        @Nonnull UserGroupMembership membership,
                                        @Nonnull MutableUserGroupData groupData,
                                        @Nonnull Set<Permission> permissions,
                                        boolean active ) {
        return new UserGroupInfo( parentID, groupID, groupName, groupType, lastModified, membership, groupData,
                                  permissions, active );
    }

    /**
     * Sole constructor for instances of this class.
     *
     * @param parentID
     *            Specify the ID of the group's parent group; may be <code>null</code> indicating a group without parent.
     * @param groupID
     *            Specify the ID of the group.
     * @param groupName
     *            Specify the name of the group.
     * @param groupType
     *            Specify the type of the group.
     * @param lastModified
     *            the last modified date as a time in millis
     * @param membership
     *            Specify the bonds between users and this group.
     * @param groupData
     *            Specify the data-fields of this group; a copy is stored.
     * @param permissions
     *            Specify the set of {@link Permission permissions} that are granted to all members of this group.
     * @param active
     *            specifies if the group is active
     */
    protected UserGroupInfo( GUID parentID, // NOSONAR
                             @Nonnull GUID groupID,
                             @Nonnull String groupName,
                             @Nonnull GroupType groupType,
                             long lastModified,
                             @Nonnull UserGroupMembership membership,
                             @Nonnull MutableUserGroupData groupData,
                             @Nonnull Set<Permission> permissions,
                             boolean active ) {
        this.parentID = parentID;
        this.groupID = groupID;
        this.groupName = groupName;
        this.groupType = groupType;
        this.lastModified = lastModified;
        // The membership is stored as given, while groupData and permissions are copied.
        this.membership = membership;
        // Copied so that later changes to the caller's data do not show through this instance.
        this.groupData = groupData.copy();
        // Copied and then wrapped, so the set cannot change after construction.
        this.permissionsIncludingInactive = Collections.unmodifiableSet( new HashSet<>( permissions ) );
        this.active = active;
    }

    /**
     * Returns the guid of this group.
     *
     * @return the guid
     */
    public @Nonnull GUID getID() {
        return this.groupID;
    }

    public boolean hasParent() {
        return this.getParentID() != null;
    }

    /**
     * Returns the globally unique identifier of the parent group for this group. Top level groups will return
     * <code>null</code>.
     *
     * @return the guid of the parent or <code>null</code>
     */
    public GUID getParentID() {
        return this.parentID;
    }

    /**
     * Pair of name and type (name case insensitive)
     *
     * @return {@link UserGroupKey}, never <code>null</code>
     */
    public @Nonnull UserGroupKey getGroupKey() {
        // A new key on each call; it throws IllegalArgumentException if the name is longer than
        // 100 characters, since the constructor does not check it.
        return UserGroupKey.of( this.groupName, this.groupType );
    }

    /**
     * Returns the name of this group.
     *
     * @return the name
     */
    public @Nonnull String getName() {
        return this.groupName;
    }

    /**
     * Returns type of this group.
     *
     * @return the type
     */
    public GroupType getType() {
        return this.groupType;
    }

    /**
     * Return if this group is of the authentication group type
     *
     * @return true if this group is of the authentication group type
     */
    public boolean isAuthenticationGroup() {
        return UsersAndGroups.GROUPTYPE_AUTH.equals( this.groupType );
    }

    /**
     * Returns the last modified date (as a time in millis) of this group.
     *
     * @return last modified date (as a time in millis)
     */
    public long getLastModified() {
        return this.lastModified;
    }

    /**
     * Returns whether this group is active.
     *
     * @return <code>true</code> if this group is active, <code>false</code> if it is inactive
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Returns the permissions of this group whose keys resolve to a known {@link Permission}. The result is cached.
     *
     * @see #getPermissionsIncludingInactive()
     * @return the {@link Permission}, never <code>null</code>
     */
    public @Nonnull Set<Permission> getPermissions() {
        // The field is read once into a local, so the returned set is never null even if another
        // thread writes the field concurrently.
        Set<Permission> cache = permissionCache;
        if( cache == null ) {
            permissionCache = cache = Collections.unmodifiableSet( permissionsIncludingInactive.stream().filter( p -> {
                try {
                    // A permission is kept only if valueOf accepts its key; an
                    // IllegalArgumentException drops it, while other exceptions propagate.
                    Permission.valueOf( p.getKey() );
                    return true;
                } catch( IllegalArgumentException e ) {
                    // ignore if not found
                }
                return false;
            } ).collect( Collectors.toSet() ) );
        }
        return cache;
    }

    /**
     * Returns all {@link Permission}s of this group, including those whose keys do not resolve to a known permission.
     *
     * @see #getPermissions()
     * @return the {@link Permission}, never <code>null</code>
     */
    public @Nonnull Set<Permission> getPermissionsIncludingInactive() {
        return permissionsIncludingInactive;
    }

    /**
     * Returns a collection of {@link GUID}s of all registered members of this group.
     *
     * @return a collection of {@link GUID}s of all registered members of this group
     */
    public @Nonnull Set<GUID> getMemberIDs() {
        return membership.getMemberIDs();
    }

    /**
     * Returns the collection of {@link GUID}s of all registered members of this group of the specified
     * <code>membershipType</code>.
     *
     * @param membershipType the type of membership
     * @return the collection of {@link GUID}s of all registered members of this group that match
     *         <code>membershipType</code>
     */
    public Set<GUID> getMemberIDs( MembershipType membershipType ) {
        return membership.getMemberIDs( membershipType );
    }

    /**
     * Return true if there are members of any {@link MembershipType}.
     *
     * @return true if there are members of any {@link MembershipType}
     */
    public boolean hasMembers() {
        return !membership.isEmpty();
    }

    /**
     * Returns true if a member is contained in this membership instance.
     *
     * @param userID the guid of the member
     * @return true if the member is contained.
     */
    public boolean hasMember( GUID userID ) {
        return membership.contains( userID );
    }

    /**
     * Gets a set of all {@link MembershipType}s that are present within this {@link UserGroupMembership}.
     *
     * @return a set of all {@link MembershipType}s that are present within this {@link UserGroupMembership}
     */
    public Set<MembershipType> getAllMembershipTypes() {
        return membership.getAllMembershipTypes();
    }

    /**
     * Gets the set of all {@link MembershipType}s assigned to the member.
     *
     * @param userID the guid of the member
     * @return all {@link MembershipType}s assigned to the member
     */
    public Set<MembershipType> getMembershipTypes( GUID userID ) {
        return membership.getMembershipTypes( userID );
    }

    /**
     * Returns the cardinality of {@link MembershipType}s of this group's membership.
     *
     * @return the cardinality of {@link MembershipType}s
     */
    public MemberToTypeCardinality getMemberToTypeCardinality() {
        return membership.getMemberToTypeCardinality();
    }

    /**
     * Returns a deep copy of the current value for the specified {@link UserGroupField}.
     *
     * @param field the {@link UserGroupField}
     * @param <VALUE> the valid type for the specified {@link UserGroupField}
     * @return a deep copy of the current value for the specified {@link UserGroupField}
     */
    public <VALUE> VALUE getValue( UserGroupField<VALUE> field ) {
        VALUE value = this.groupData.get( field );
        // A missing or null value returns null without calling copyValue; otherwise callers get a
        // copy and cannot change the stored value.
        return value == null ? null : field.copyValue( value );
    }

    /**
     * Gets a collection of all Fields included for this {@link UserGroupInfo}.
     *
     * @see #getValue(UserGroupField)
     * @return a collection of all Fields included for this {@link UserGroupInfo}
     */
    public Set<UserGroupField<Object>> getIncludedFields() {
        return this.groupData.getIncludedFields();
    }

    /**
     * Creates a copy of this UserGroupInfo instance with the specified {@link UserGroupMembership membership}.
     *
     * @param membership the new {@link UserGroupMembership} assigned to members
     * @return a copy of this instance with the specified {@link UserGroupMembership membership}
     */
    public UserGroupInfo copyWith( UserGroupMembership membership ) {
        // The constructor copies groupData again, so the copy shares no data with this instance.
        return create( parentID, groupID, groupName, groupType, lastModified, membership, groupData,
                       permissionsIncludingInactive, active );
    }

    @Override
    public String getKey() {
        // The GUID string serves as the displayable key, so it stays the same across renames.
        return getID().toString();
    }

    /**
     * @return the display name which defaults to the name if not overridden by a {@link PredefinedUserGroup} implementation
     */
    @Override
    public @Nonnull String getDisplayName() {
        // Lookup is by group key, so a predefined group whose name differs only in case still
        // matches.
        if( groupsByKey == null ) {
            Map<UserGroupKey, PredefinedUserGroup> map = new HashMap<>();
            ServerPluginManager.getInstance()
                               .get( PredefinedUserGroup.class )
                               .forEach( g -> map.put( g.getGroupKey(), g ) );
            // The map is assigned only after it is fully built, so other threads never see a
            // partial map.
            groupsByKey = map;
        }
        PredefinedUserGroup predefinedUserGroup = groupsByKey.get( this.getGroupKey() );
        return predefinedUserGroup == null ? this.getName() : predefinedUserGroup.getDisplayName();
    }

}
