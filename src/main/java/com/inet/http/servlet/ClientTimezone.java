package com.inet.http.servlet;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.TimeZone;

import javax.annotation.Nonnull;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

/**
 * The time zone of the client that the current thread works for.
 */
public class ClientTimezone
{
    /**
     * The name of the cookie in which the client gives its time zone id, e.g. "Europe/Berlin".
     */
    private static final String COOKIE = "timezone";

    private static final ThreadLocal<TimeZone> TIMEZONE = new ThreadLocal<>();

    /**
     * Set the time zone of the current thread to the one the request names in the cookie "timezone". Without a valid
     * one, the thread uses the time zone of the server.
     *
     * @param request the request
     */
    public static void setTimeZone( @Nonnull HttpServletRequest request )
    {
        TIMEZONE.remove();
        Cookie[] cookies = request.getCookies();
        if( cookies == null )
        {
            return;
        }
        for( Cookie cookie : cookies )
        {
            if( COOKIE.equals( cookie.getName() ) )
            {
                try
                {
                    TIMEZONE.set( TimeZone.getTimeZone( ZoneId.of( cookie.getValue() ) ) );
                }
                catch( DateTimeException e )
                {
                    // not a time zone id, the server's time zone is used
                }
                return;
            }
        }
    }

    /**
     * Get the time zone of the current thread.
     *
     * @return the time zone of the client, else the default time zone
     */
    public static @Nonnull TimeZone getTimeZone()
    {
        TimeZone timeZone = TIMEZONE.get();
        return timeZone != null ? timeZone : TimeZone.getDefault();
    }
}
