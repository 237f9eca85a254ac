package com.inet.http.servlet;

import javax.annotation.Nullable;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * The HTTP request and session that the current thread works for.
 */
public class SessionStore
{
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private static final ThreadLocal<HttpSession>        SESSION = new ThreadLocal<>();

    /**
     * Set the request of the current thread.
     *
     * @param request the request
     */
    public static void setHttpServletRequest( @Nullable HttpServletRequest request )
    {
        REQUEST.set( request );
    }

    /**
     * Set the session of the current thread, for work outside of a request. It is preferred over the session of the
     * request.
     *
     * @param session the session
     */
    public static void setSession( @Nullable HttpSession session )
    {
        SESSION.set( session );
    }

    /**
     * Get the session of the current thread: the one set with {@link #setSession(HttpSession)}, else the one of the
     * request.
     *
     * @param create true to create the session of the request if it has none
     * @return the session, null if the thread has none and none was created
     */
    public static @Nullable HttpSession getHttpSession( boolean create )
    {
        HttpSession session = SESSION.get();
        if( session != null )
        {
            return session;
        }
        HttpServletRequest request = REQUEST.get();
        return request == null ? null : request.getSession( create );
    }

    /**
     * Remove the request and the session from the current thread.
     */
    public static void reset()
    {
        REQUEST.remove();
        SESSION.remove();
    }
}
