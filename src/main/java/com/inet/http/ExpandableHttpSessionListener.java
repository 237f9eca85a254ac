/*
 * Keeps every live HTTP session in a static map keyed by session id and forwards session create
 * and destroy events to the HttpSessionListener extensions currently registered. On destroy, if
 * the current thread has no session bound in SessionStore, the dying session and its user account
 * are bound to the thread before the extensions are told. The finally block then removes that
 * thread state again.
 */
package com.inet.http;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.servlet.SessionStore;
import com.inet.logging.LogManager;
import com.inet.logging.SecurityEventLog;
import com.inet.plugin.DynamicExtension;
import com.inet.thread.SessionLocal;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * This HttpSessionListener provides the HttpSession in each Event-registration (SessionStore is initialized)
 */
public class ExpandableHttpSessionListener implements HttpSessionListener
{

    /**
     * Static, so one registry is shared by all instances of this listener; the concurrent map lets
     * create and destroy events on different threads update it without locking.
     */
    private static final Map<String, HttpSession> sessionsById = new ConcurrentHashMap<>();

    private final DynamicExtension<HttpSessionListener> listenerExtension =
        new DynamicExtension<>( HttpSessionListener.class );

    /**
     * @return a collection with all currently active HttpSessions, never null
     */
    public static @Nonnull Collection<HttpSession> getActiveSessions()
    {
        // Returns the map's live values view rather than a copy, so it reflects sessions added or
        // removed later.
        return sessionsById.values();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sessionCreated( HttpSessionEvent e )
    {
        HttpSession session = e.getSession();
        // Stored before the extensions run, so they already find the new session in
        // getActiveSessions.
        sessionsById.put( session.getId(), session );

        for( HttpSessionListener listener : listenerExtension.get() )
        {
            listener.sessionCreated( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sessionDestroyed( HttpSessionEvent se )
    {

        // Decided once, before any work, so the finally block resets only state this method set
        // itself; a session already bound on the thread is left untouched.
        boolean closeSessionStore = SessionStore.getHttpSession( false ) == null;
        try
        {
            HttpSession session = se.getSession();
            String id = session.getId();
            sessionsById.remove( id );
            LoginProcessor.LOGGER.debug( "HTTP Session destroyed: " + id );
            if( closeSessionStore )
            {
                SessionStore.setSession( session );

                // the session must be set before calling initUserAccount
                LoginManager.initUserAccount( session );
            }

            SecurityEventLog.SessionDestroyed.log();

            // Each extension is isolated: a failure in one is logged and the remaining ones still
            // get the event.
            for( HttpSessionListener listener : listenerExtension.get() )
            {
                try
                {
                    listener.sessionDestroyed( se );
                }
                catch( Throwable t )
                {
                    LogManager.getApplicationLogger().error( t );
                }
            }
        }
        catch( Throwable e )
        {
            LogManager.getApplicationLogger().error( e );
            // Failures from the earlier steps are logged and rethrown; the finally block still
            // clears the thread state.
            throw e;
        }
        finally
        {
            if( closeSessionStore )
            {
                SessionStore.reset();
                SessionLocal.allRemoveThreadFromSession();
            }
        }
    }
}
