package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Implement this interface in order to receive notifications about
 * changes of groups' artifacts or state.
 *
 */
public interface UserGroupEventListener {

    /**
     * Callback for the event that a new group has just been created.
     *
     * @param groupInfo the new {@link UserGroupInfo}
     */
    void groupCreated( @Nonnull UserGroupInfo groupInfo );

    /**
     * Callback for the event that an existing group has been renamed.
     *
     * @param oldName the value of {@link UserGroupInfo#getName()} of the group before renaming
     * @param groupInfo the {@link UserGroupInfo} with the new name
     */
    void groupRenamed( @Nonnull String oldName, @Nonnull UserGroupInfo groupInfo );

    /**
     * Callback for the event that the group's parent has changed.
     *
     * @param groupInfo the {@link UserGroupInfo} with the new parent, even if the group didn't have a parent before
     */
    void groupParentChanged( @Nonnull UserGroupInfo groupInfo );

    /**
     * Callback for the event that the group's data has changed.
     *
     * @param groupInfo the {@link UserGroupInfo} with the updated data
     */
    void groupDataUpdated( @Nonnull UserGroupInfo groupInfo );

    /**
     * Callback for the event that the group's membership has changed.
     *
     * @param groupInfo the {@link UserGroupInfo} of the changed group
     * @param added a map with all new members of the group and their new memberships
     * @param removed a map with all former members of the group and their removed memberships
     */
    void groupMembersUpdated( @Nonnull UserGroupInfo groupInfo,
                              @Nonnull Map<GUID, Set<MembershipType>> added,
                              @Nonnull Map<GUID, Set<MembershipType>> removed );

    /**
     * Callback for the event that a group has just been deleted.
     *
     * @param groupInfo the {@link UserGroupInfo} that has been deleted
     */
    void groupDeleted( @Nonnull UserGroupInfo groupInfo );

    /**
     * Callback for the event that a group has just been deactivated.
     *
     * @param groupInfo the {@link UserGroupInfo} that has been deactivated
     */
    void groupDeactivated( @Nonnull UserGroupInfo groupInfo );

}
