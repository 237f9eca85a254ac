package com.inet.usersandgroups.api;

import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension that creates the {@link UserManager}. Without a registered factory {@link BaseUserManagerFactory} is used.
 */
public interface UserManagerFactory
{
    /**
     * Create a user manager.
     *
     * @param useOriginalInRecoveryMode true for the instance that is used in recovery mode; it works on the recovery
     *            enabled persistence
     * @param searchIndexVeto the veto that can reject the indexing of the user accounts, may be null
     * @return the new manager
     */
    @Nonnull
    UserManager createManager( boolean useOriginalInRecoveryMode, @Nullable SearchIndexVeto searchIndexVeto );
}
