package com.inet.plugin.veto;

import javax.annotation.Nonnull;

/**
 * A veto against using the service, with the message that tells why.
 */
public class VetoStatus
{
    private final String message;

    /**
     * Create a veto.
     * 
     * @param message why the service can not be used
     */
    public VetoStatus( @Nonnull String message )
    {
        this.message = message;
    }

    /**
     * Returns why the service can not be used.
     * 
     * @return the message
     */
    public @Nonnull String getMessage()
    {
        return message;
    }
}
