package com.inet.logging;

import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Gives the loggers. All of them write plain lines to the console (stderr).
 */
public class LogManager
{
    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();

    /**
     * Get the logger for the configuration and the server core.
     *
     * @return the logger
     */
    public static @Nonnull Logger getConfigLogger()
    {
        return getLogger( "Config" );
    }

    /**
     * Get the logger for the application, e.g. errors of requests.
     *
     * @return the logger
     */
    public static @Nonnull Logger getApplicationLogger()
    {
        return getLogger( "Application" );
    }

    /**
     * Get the logger with the given name; equal names give the same logger.
     *
     * @param name the name of the logger
     * @return the logger
     */
    public static @Nonnull Logger getLogger( @Nonnull String name )
    {
        return LOGGERS.computeIfAbsent( name, Logger::new );
    }

    /**
     * Flush everything written so far to the console. Called when the server stops.
     */
    public static void stopSpooler()
    {
        synchronized( LOGGERS )
        {
            System.err.flush();
        }
    }

    /**
     * Write a line and the stack trace of a throwable as one block.
     *
     * @param line the line
     * @param th the throwable or null
     */
    static void write( @Nonnull String line, @Nullable Throwable th )
    {
        synchronized( LOGGERS )
        {
            PrintStream out = System.err;
            out.println( line );
            if( th != null )
            {
                th.printStackTrace( out );
            }
        }
    }
}
