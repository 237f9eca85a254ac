package com.inet.logging;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A named logger that writes plain lines to the console (stderr). Each logger has its own level, read from the system
 * property <code>com.inet.logging.level.&lt;name&gt;</code>, else from <code>com.inet.logging.level</code>, else INFO.
 * The levels are DEBUG, INFO, WARN, ERROR and FATAL.
 */
public class Logger
{
    private static final String[]          LEVELS = { "DEBUG", "INFO", "WARN", "ERROR", "FATAL" };

    private static final int               DEBUG  = 0;

    private static final int               INFO   = 1;

    private static final int               WARN   = 2;

    private static final int               ERROR  = 3;

    private static final int               FATAL  = 4;

    private static final DateTimeFormatter TIME   = DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm:ss.SSS" );

    private final String                   name;

    private final int                      level;

    /**
     * Create a logger with the level configured for its name.
     *
     * @param name the name of the logger, shown on every line
     */
    Logger( @Nonnull String name )
    {
        this.name = name;
        String value = System.getProperty( "com.inet.logging.level." + name, System.getProperty( "com.inet.logging.level", "INFO" ) );
        value = value.trim().toUpperCase( Locale.ROOT );
        int found = INFO;
        for( int i = 0; i < LEVELS.length; i++ )
        {
            if( LEVELS[i].equals( value ) )
            {
                found = i;
            }
        }
        this.level = found;
    }

    /**
     * Whether debug messages are written.
     *
     * @return true if the level is DEBUG
     */
    public boolean isDebug()
    {
        return level <= DEBUG;
    }

    /**
     * Whether info messages are written.
     *
     * @return true if the level is DEBUG or INFO
     */
    public boolean isInfo()
    {
        return level <= INFO;
    }

    /**
     * Write a debug message.
     *
     * @param msg a text, a throwable (written with its stack trace) or any object
     */
    public void debug( @Nullable Object msg )
    {
        log( DEBUG, msg, null );
    }

    /**
     * Write a debug message with a throwable.
     *
     * @param msg the text
     * @param th the throwable, written with its stack trace
     */
    public void debug( @Nullable String msg, @Nullable Throwable th )
    {
        log( DEBUG, msg, th );
    }

    /**
     * Write an info message.
     *
     * @param msg a text, a throwable (written with its stack trace) or any object
     */
    public void info( @Nullable Object msg )
    {
        log( INFO, msg, null );
    }

    /**
     * Write a warning.
     *
     * @param msg a text, a throwable (written with its stack trace) or any object
     */
    public void warn( @Nullable Object msg )
    {
        log( WARN, msg, null );
    }

    /**
     * Write an error.
     *
     * @param msg a text, a throwable (written with its stack trace) or any object
     */
    public void error( @Nullable Object msg )
    {
        log( ERROR, msg, null );
    }

    /**
     * Write an error with a throwable.
     *
     * @param msg the text
     * @param th the throwable, written with its stack trace
     */
    public void error( @Nullable String msg, @Nullable Throwable th )
    {
        log( ERROR, msg, th );
    }

    /**
     * Write a fatal error.
     *
     * @param msg a text, a throwable (written with its stack trace) or any object
     */
    public void fatal( @Nullable Object msg )
    {
        log( FATAL, msg, null );
    }

    /**
     * Write one line and, if there is a throwable, its stack trace.
     *
     * @param msgLevel the level of the message
     * @param msg the message; a throwable is written with its stack trace
     * @param th an additional throwable or null
     */
    private void log( int msgLevel, @Nullable Object msg, @Nullable Throwable th )
    {
        if( msgLevel < level )
        {
            return;
        }
        if( th == null && msg instanceof Throwable )
        {
            th = (Throwable)msg;
        }
        String line = TIME.format( LocalDateTime.now() ) + ' ' + LEVELS[msgLevel] + " [" + name + "] " + msg;
        LogManager.write( line, th );
    }
}
