package com.inet.usersandgroups.api;

import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates the {@link UserGroupManager}. A plugin may register its own factory with the plugin manager; without one
 * the {@link BaseUserGroupManagerFactory} is used.
 */
public interface UserGroupManagerFactory {

    /**
     * Create a group manager.
     *
     * @param recovery true for the manager that works in recovery mode, on the recovery enabled persistence
     * @param searchIndexVeto the veto that rejects the use of the group search while its index is built, or null
     * @return the manager
     */
    @Nonnull
    UserGroupManager createManager( boolean recovery, @Nullable SearchIndexVeto searchIndexVeto );
}
