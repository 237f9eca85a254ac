package com.inet.logging;

import com.inet.persistence.EventLogPersistence;
import com.inet.persistence.Persistence;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writes events with the current user account to the event logs of the persistence.
 */
final class EventLogWriter
{
    private static final Map<String, EventLogPersistence> LOGS = new ConcurrentHashMap<>();

    /**
     * No instances.
     */
    private EventLogWriter()
    {
        // nothing
    }

    /**
     * Write an event. A failure is logged and never reaches the caller.
     *
     * @param logName the name of the event log
     * @param event the name of the event
     * @param message the message
     * @param data further data
     */
    static void write( @Nonnull String logName, @Nonnull String event, @Nullable String message, @Nullable String data )
    {
        try
        {
            UserAccount user = UserManager.getInstance().getCurrentUserAccount();
            EventLog.Account account = user == null ? null : new EventLog.Account( user.getID(), user.getDisplayName() );
            EventLog.EventData eventData = new EventLog.EventData( System.currentTimeMillis(), account, event, message, data, null );
            EventLogPersistence log = LOGS.computeIfAbsent( logName, name -> Persistence.getInstance().getEventLogPersistence( name ) );
            synchronized( log )
            {
                log.write( eventData );
            }
        }
        catch( Throwable th )
        {
            LogManager.getConfigLogger().error( th );
        }
    }
}
