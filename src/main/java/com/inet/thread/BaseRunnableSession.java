package com.inet.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A session that is not an HTTP session, for work that runs outside of a request. It holds its own values of
 * {@link SessionLocal}s.
 */
public class BaseRunnableSession
{
    private final Map<SessionLocal<?>, Object> values = new ConcurrentHashMap<>();

    /**
     * Get the value of a session local in this session.
     *
     * @param <T> the type of the value
     * @param local the session local
     * @return the value or null
     */
    @SuppressWarnings( "unchecked" )
    public <T> @Nullable T getSessionValue( @Nonnull SessionLocal<T> local )
    {
        return (T)values.get( local );
    }

    /**
     * Set the value of a session local in this session.
     *
     * @param <T> the type of the value
     * @param local the session local
     * @param value the value, null removes it
     */
    public <T> void setSessionValue( @Nonnull SessionLocal<T> local, @Nullable T value )
    {
        if( value == null )
        {
            values.remove( local );
        }
        else
        {
            values.put( local, value );
        }
    }
}
