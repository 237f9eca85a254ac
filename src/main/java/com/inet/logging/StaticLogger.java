package com.inet.logging;

import java.io.EOFException;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Static logging helpers.
 */
public class StaticLogger
{
    /**
     * Whether the throwable tells that the client has closed the connection: a broken pipe, a connection reset or an
     * end of stream somewhere in the cause chain.
     *
     * @param th the throwable
     * @return true if the client aborted
     */
    public static boolean isClientAbort( @Nullable Throwable th )
    {
        for( int depth = 0; th != null && depth < 100; depth++, th = th.getCause() )
        {
            if( th instanceof EOFException )
            {
                return true;
            }
            String msg = th.getMessage();
            if( msg != null )
            {
                msg = msg.toLowerCase( Locale.ROOT );
                if( msg.contains( "broken pipe" ) || msg.contains( "connection reset" ) )
                {
                    return true;
                }
            }
        }
        return false;
    }
}
