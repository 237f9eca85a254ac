package com.inet.logging;

import javax.annotation.Nullable;

/**
 * The events of the security log (event log "security"). Each event is written with the current user account.
 */
public enum SecurityEventLog
{
    /**
     * A user was logged in without a session, e.g. by a token.
     */
    AutoLogin,

    /**
     * A user has logged in.
     */
    UserLogin,

    /**
     * An HTTP session has ended.
     */
    SessionDestroyed,

    /**
     * A login of a deactivated user was refused.
     */
    DeactivatedUser,

    /**
     * A new user account was not created because the configuration does not allow it.
     */
    CreationBlocked;

    /**
     * Write this event.
     */
    public void log()
    {
        log( null );
    }

    /**
     * Write this event.
     *
     * @param message the message, e.g. the login ID
     */
    public void log( @Nullable String message )
    {
        EventLogWriter.write( "security", name(), message, null );
    }
}
