package com.inet.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import com.inet.http.servlet.SessionStore;

import jakarta.servlet.http.HttpSession;

/**
 * A value per HTTP session: the session is the one that {@link SessionStore} holds for the current thread. A thread
 * without a session keeps the value for itself until it is removed from it.
 *
 * @param <T> the type of the value
 */
public class SessionLocal<T>
{
    private static final AtomicInteger                             COUNTER = new AtomicInteger();

    /**
     * The values of threads without a session.
     */
    private static final ThreadLocal<Map<SessionLocal<?>, Object>> THREAD_VALUES = ThreadLocal.withInitial( HashMap::new );

    /**
     * The name of the session attribute that holds the value.
     */
    private final String                                           attributeName = SessionLocal.class.getName() + '.' + COUNTER.incrementAndGet();

    /**
     * Get the value of the current thread: the one it holds itself, else the one of its session.
     *
     * @return the value or null
     */
    @SuppressWarnings( "unchecked" )
    public @Nullable T get()
    {
        Map<SessionLocal<?>, Object> threadValues = THREAD_VALUES.get();
        if( threadValues.containsKey( this ) )
        {
            return (T)threadValues.get( this );
        }
        HttpSession session = SessionStore.getHttpSession( false );
        return session == null ? null : (T)session.getAttribute( attributeName );
    }

    /**
     * Set the value for the session of the current thread, or for the thread alone if it has no session.
     *
     * @param value the value, null removes it
     */
    public void set( @Nullable T value )
    {
        Map<SessionLocal<?>, Object> threadValues = THREAD_VALUES.get();
        HttpSession session = SessionStore.getHttpSession( false );
        if( session == null )
        {
            threadValues.put( this, value );
            return;
        }
        threadValues.remove( this );
        if( value == null )
        {
            session.removeAttribute( attributeName );
        }
        else
        {
            session.setAttribute( attributeName, value );
        }
    }

    /**
     * Remove the value that the current thread holds itself for this session local. A value of the session stays.
     */
    public void removeThreadFromSession()
    {
        THREAD_VALUES.get().remove( this );
    }

    /**
     * Remove all values that the current thread holds itself. Called when a thread ends its work, for example at the end
     * of a request.
     */
    public static void allRemoveThreadFromSession()
    {
        THREAD_VALUES.remove();
    }
}
