package com.inet.usersandgroups.api.groups.persistence;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines the interface for persistence of user groups information.
 *
 */
public interface UserGroupPersistence
{

    /**
     * This initializes the {@link UserGroupPersistence}.
     *
     * @param groupTypeDefs which defines all supported {@link GroupType} by {@link UserGroup}
     */
    void init(Set<GroupTypeDef> groupTypeDefs);

    /**
     * Creates a new {@link UserGroup} and return the representation of the newly created {@link UserGroup}.
     * @param groupID the id to assign to the newly created group
     * @param parentID optionally may denote a parent node
     * @param groupName name of the group
     * @param groupType to create
     * @param lastModified timestamp
     * @param groupData to store
     * @return an {@link UserGroupInfo} that represents this new {@link UserGroup}
     */
    UserGroupInfo saveNew(@Nonnull GUID groupID, @Nullable GUID parentID, String groupName, GroupType groupType,
                          long lastModified, MutableUserGroupData groupData);

    /**
     * Renames the user group with the given {@link GUID} to the given name.
     * @param id identifying the {@link UserGroup} to update its name
     * @param name the new name of the group
     * @param lastModified last modification date
     * @return the {@link UserGroupInfo} of the updated group information
     */
    UserGroupInfo setGroupName(GUID id, String name, long lastModified);

    /**
     * Adds or updates the data of the {@link UserGroup}.
     * @param id identifying the {@link UserGroup} to update
     * @param lastModified last modification date
     * @param data to set for the {@link UserGroup}
     * @return the {@link UserGroupInfo} of the updated group information
     */
    UserGroupInfo updateGroupData(GUID id, long lastModified, MutableUserGroupData data);

    /**
     * Updates the user group memberships of one specific user group given by its {@link GUID}. Only the given
     * members will be added and removed.
     * @param id to update
     * @param lastModified last modification date
     * @param added to add
     * @param removed to remove
     * @return the {@link UserGroupInfo} of the updated group information
     */
    UserGroupInfo updateMembers(GUID id, long lastModified, Map<GUID, Set<MembershipType>> added,
            Map<GUID, Set<MembershipType>> removed);

    /**
     * Updates the permissions of a {@link UserGroup}.
     * @param id to update
     * @param lastModified last modification date
     * @param added permissions to add to the {@link UserGroup}
     * @param removed permissions to remove from the {@link UserGroup}
     * @return the {@link UserGroupInfo} of the updated group information
     */
    UserGroupInfo updatePermissions(GUID id, long lastModified, Set<String> added, Set<String> removed);

    /**
     * Move the given {@link UserGroup} to the new parent.
     * @param id to update
     * @param parentID denoting the new parent of the node
     * @param lastModified last modification date
     * @return the {@link UserGroupInfo} of the updated group information
     */
    UserGroupInfo setParentGroup(@Nonnull GUID id, @Nullable GUID parentID, long lastModified);

    /**
     * Deletes the the complete data of the {@link UserGroup} with the given {@link GUID}.
     *
     * @param id to delete
     */
    void delete(GUID id);

    /**
     * Deletes the complete data of all {@link UserGroup}.
     */
    void deleteAll();

    /**
     * Deactivates the given {@link UserGroup}.
     * @param id to disable
     * @param removeMemberships to cleans up memberships information of the group
     * @param lastModified last modification date
     * @return the {@link UserGroupInfo} of the updated group information
     */
    UserGroupInfo deactivate(GUID id, boolean removeMemberships, long lastModified);

    /**
     * Retrieves an iterator on all valid {@link UserGroupInfo}s the persistence holds. The order of these elements is
     * not defined and may randomly change. Invalid elements are skipped.
     *
     * @return iterator of {@link UserGroupInfo} objects
     */
    Iterator<UserGroupInfo> getUserGroupInfoIterator();

    /**
     * This method is used to load a user group {@link UserGroupInfo} from persistence.
     *
     * @param id to load
     * @return the {@link UserGroupInfo} or null if it is not available
     */
    @Nullable
    public UserGroupInfo load(GUID id);

}
