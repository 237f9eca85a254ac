package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Gives the members of the authentication groups ({@link UsersAndGroups#GROUPTYPE_AUTH}): the accounts whose
 * {@link UserAccount#getAuthGroupNames() authentication group names} hold the name of the group.
 */
public interface AuthGroupMembersProvider
{
    /**
     * Get the accounts that belong to the authentication group of the given name.
     *
     * @param groupName the name of the group, regardless of case
     * @return the IDs of the accounts, may be empty
     */
    @Nonnull
    Set<GUID> getAuthGroupMembers( @Nonnull String groupName );
}
