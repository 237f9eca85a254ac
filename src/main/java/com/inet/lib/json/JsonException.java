package com.inet.lib.json;

import javax.annotation.Nonnull;

/**
 * Thrown when JSON or binary object data can not be read or written.
 */
public class JsonException extends RuntimeException
{

    private static final long serialVersionUID = 1L;

    /**
     * Create an exception with a message.
     *
     * @param message the description of the problem
     */
    public JsonException( String message )
    {
        super( message );
    }

    /**
     * Create an exception that wraps a cause.
     *
     * @param cause the wrapped exception
     */
    private JsonException( @Nonnull Throwable cause )
    {
        super( cause.toString(), cause );
    }

    /**
     * Get a JsonException for the given throwable.
     *
     * @param th the cause
     * @return the throwable itself if it is a JsonException, else a JsonException that wraps it
     */
    @Nonnull
    public static JsonException create( @Nonnull Throwable th )
    {
        if( th instanceof JsonException )
        {
            return (JsonException)th;
        }
        return new JsonException( th );
    }
}
