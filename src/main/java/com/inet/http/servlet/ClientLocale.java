package com.inet.http.servlet;

import java.util.Locale;

import javax.annotation.Nonnull;

import com.inet.lib.util.Scope;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The locale of the client that the current thread works for.
 */
public class ClientLocale
{
    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    /**
     * Set the locale of the current thread to the preferred locale of the request (its Accept-Language header, else the
     * locale of the server).
     *
     * @param request the request
     */
    public static void setThreadLocale( @Nonnull HttpServletRequest request )
    {
        LOCALE.set( request.getLocale() );
    }

    /**
     * Get the locale of the current thread.
     *
     * @return the locale set for the thread, else the default locale
     */
    public static @Nonnull Locale getThreadLocale()
    {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Use a locale in the current thread until the returned scope is closed; closing restores the locale before.
     *
     * @param locale the locale to use
     * @return the scope
     */
    public static @Nonnull Scope scope( @Nonnull Locale locale )
    {
        Locale previous = LOCALE.get();
        LOCALE.set( locale );
        return () -> LOCALE.set( previous );
    }
}
