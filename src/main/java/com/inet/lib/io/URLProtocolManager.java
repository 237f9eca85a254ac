package com.inet.lib.io;

import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Registers handlers for additional URL protocols. The JVM accepts only one {@link java.net.URLStreamHandlerFactory},
 * so a single factory is set on first use and answers from the map of registered handlers; other protocols keep the
 * JDK's handlers.
 */
public class URLProtocolManager
{
    private static final Map<String, URLStreamHandler> HANDLERS = new ConcurrentHashMap<>();

    static
    {
        // URL passes the protocol in lower case
        URL.setURLStreamHandlerFactory( HANDLERS::get );
    }

    /**
     * Register the handler for a protocol, so that URLs with that protocol can be created and opened.
     *
     * @param protocol the protocol name, e.g. "persistence"
     * @param handler the handler for it
     */
    public static void register( @Nonnull String protocol, @Nonnull URLStreamHandler handler )
    {
        HANDLERS.put( protocol.toLowerCase( Locale.ROOT ), handler );
    }
}
