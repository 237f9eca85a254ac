package com.inet.cache.internal;

import javax.annotation.Nullable;

/**
 * A stored cache value could not be loaded.
 */
public class CacheLoadException extends RuntimeException
{
    /**
     * Create an exception for a failed load.
     *
     * @param message the message, e.g. the key
     * @param cause the cause
     */
    public CacheLoadException( @Nullable Object message, @Nullable Throwable cause )
    {
        super( String.valueOf( message ), cause );
    }

    /**
     * Create an exception for a stored value that belongs to another key.
     *
     * @param expectedKey the requested key
     * @param foundKey the key found in the storage
     */
    public CacheLoadException( @Nullable Object expectedKey, @Nullable Object foundKey )
    {
        super( "Expected key " + expectedKey + " but found " + foundKey );
    }
}
