/*
 * Builds the default user manager by choosing the recovery-enabled or normal persistence, wrapping
 * it in file-system user persistence, and pairing it with a search engine that has a
 * logged-in-users token matcher and the given index veto. The manager is initialized before any
 * listener is attached.
 */
package com.inet.usersandgroups.api;

import com.inet.config.ConfigurationManager;
import com.inet.error.ErrorCode;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.TokenMatcher;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.LoggedInUsersConditionTokenMatcher;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.persistence.FileSystemUserPersistence;
import com.inet.usersandgroups.api.user.search.UserSearchEngine;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Creation of the {@link UserManager}; the default {@link UserManagerFactory}.
 */
public class BaseUserManagerFactory implements UserManagerFactory {

    @Override
    public @Nonnull UserManager createManager( boolean useOriginalInRecoveryMode, SearchIndexVeto searchIndexVeto ) {
        Persistence persistence = useOriginalInRecoveryMode ? Persistence.getRecoveryEnabledInstance() : Persistence.getInstance();
        FileSystemUserPersistence persist = new FileSystemUserPersistence( persistence );
        List<TokenMatcher> matcher = Arrays.asList( new TokenMatcher[] { new LoggedInUsersConditionTokenMatcher() } );
        UserSearchEngine searchEngine = new UserSearchEngine( matcher, useOriginalInRecoveryMode );
        searchEngine.setSearchIndexVeto( searchIndexVeto );
        BaseUserManager userManager = new BaseUserManager( persist, searchEngine );
        ServerPluginManager manager = ServerPluginManager.getInstance();
        try {
            // A failure here is logged as fatal and passed to ErrorCode.throwAny.
            userManager.init();
        } catch( Exception e1 ) {
            LogManager.getConfigLogger().fatal( e1 );
            ErrorCode.throwAny( e1 );
        }
        // only register listener if we do not have special modes
        if( !ConfigurationManager.isHelpCenterMode() && !ConfigurationManager.isRecoveryMode() || useOriginalInRecoveryMode ) {
            // Reached when neither help-center nor recovery mode is on, or whenever
            // useOriginalInRecoveryMode is true, because && binds before ||. For example, recovery
            // mode with the flag false goes to the else branch.
            manager.get( UserEventListener.class ).forEach( listener -> userManager.registerListener( listener ) );
        } else {
            // In those special modes no listeners are attached, and event logging is switched off
            // instead.
            userManager.disableLoggingEvents();
        }
        return userManager;
    }

}
