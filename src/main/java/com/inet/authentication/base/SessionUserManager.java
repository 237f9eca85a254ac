/*
 * Keeps track of which HTTP sessions belong to which user account, so that all of them can be
 * ended when the account is deactivated or deleted. A login adds the current thread's session
 * under the account ID. A logout or a destroyed session takes that session out again, and an
 * emptied set is dropped. The account listener is registered only once the core plugin is
 * initialized. The map and each set are concurrent, so events from different threads can update
 * them without locking.
 */
package com.inet.authentication.base;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.plugin.PluginEvent;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Knows the HTTP sessions of each logged in user account and ends them when the account is deactivated or deleted.
 */
public class SessionUserManager implements HttpSessionListener, ServerPluginManagerListener, LoginListener
{
    /**
     * Maps an account ID to its open sessions; an entry stays only while its set is non-empty,
     * because remove returns null for an emptied set and that deletes the key.
     */
    private final Map<GUID, Set<HttpSession>> sessions = new ConcurrentHashMap<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void userLoggedIn( @Nonnull UserAccount userAccount, @Nonnull LoginProcessor loginProcessor )
    {
        HttpSession session = SessionStore.getHttpSession( false );
        if( session != null )
        {
            // compute is atomic per key, so two logins of the same account at once do not lose a
            // session.
            sessions.compute( userAccount.getID(), ( id, userSessions ) -> {
                Set<HttpSession> set = userSessions != null ? userSessions : ConcurrentHashMap.newKeySet();
                set.add( session );
                return set;
            } );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userLoggedOut( @Nonnull UserAccount userAccount )
    {
        HttpSession session = SessionStore.getHttpSession( false );
        if( session != null )
        {
            // Removes the session under every account, not just the one that logs out.
            remove( session );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sessionDestroyed( HttpSessionEvent se )
    {
        remove( se.getSession() );
    }

    /**
     * Once the core plugin is initialized, the user manager can be used: from then on the sessions of a deactivated or
     * deleted account are ended.
     */
    @Override
    public void pluginInitialized( @Nonnull PluginEvent event )
    {
        // Events of other plugins are ignored.
        if( !event.getPluginID().equals( ServerPluginManager.getInstance().getCorePluginId() ) )
        {
            return;
        }
        UserManager.getInstance().registerListener( new UserEventAdapter()
        {
            @Override
            public void userAccountDeactivated( @Nonnull UserAccount deactivatedAccount )
            {
                invalidate( deactivatedAccount.getID() );
            }

            @Override
            public void userAccountDeleted( @Nonnull UserAccount account )
            {
                invalidate( account.getID() );
            }
        } );
    }

    /**
     * End all sessions of an account.
     *
     * @param id the ID of the account
     */
    private void invalidate( @Nonnull GUID id )
    {
        // The entry is removed before invalidating, so any later removal of these sessions finds
        // nothing left to do.
        Set<HttpSession> userSessions = sessions.remove( id );
        if( userSessions != null )
        {
            for( HttpSession session : userSessions )
            {
                try
                {
                    // A session that was already invalidated elsewhere throws; the loop goes on
                    // with the rest.
                    session.invalidate();
                }
                catch( IllegalStateException e )
                {
                    // already invalidated
                }
            }
        }
    }

    /**
     * Forget a session.
     *
     * @param session the session
     */
    private void remove( @Nonnull HttpSession session )
    {
        // No index from session to account exists, so every account is scanned.
        for( GUID id : sessions.keySet() )
        {
            // computeIfPresent tolerates an entry that vanished after the key set was read.
            sessions.computeIfPresent( id, ( key, userSessions ) -> {
                userSessions.remove( session );
                return userSessions.isEmpty() ? null : userSessions;
            } );
        }
    }
}
