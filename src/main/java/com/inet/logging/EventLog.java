package com.inet.logging;

import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The types of the event logs: an event is one row with its time, the account that caused it, its name, a message,
 * data and optional extra columns. {@link SecurityEventLog} and {@link PluginDispatcherEventLog} write them to the
 * event log persistence.
 */
public final class EventLog
{
    /**
     * No instances.
     */
    private EventLog()
    {
        // nothing
    }

    /**
     * The account that caused an event.
     */
    public static final class Account
    {
        private final GUID   id;

        private final String displayName;

        /**
         * Create the account of an event.
         *
         * @param id the ID of the user account
         * @param displayName the display name of the user account
         */
        public Account( @Nonnull GUID id, @Nullable String displayName )
        {
            this.id = id;
            this.displayName = displayName;
        }

        /**
         * Get the ID of the user account.
         *
         * @return the ID
         */
        public @Nonnull GUID getID()
        {
            return id;
        }

        /**
         * Get the display name of the user account.
         *
         * @return the name
         */
        public @Nullable String getDisplayName()
        {
            return displayName;
        }
    }

    /**
     * One event.
     */
    public static final class EventData
    {
        private final long      timeMillis;

        private final Account   account;

        private final String    event;

        private final String    message;

        private final String    data;

        private final Object[]  extraColumns;

        /**
         * Create an event.
         *
         * @param timeMillis the time of the event
         * @param account the account that caused it, null if nobody is logged in
         * @param event the name of the event
         * @param message the message
         * @param data further data
         * @param extraColumns values of further columns, numbers or texts, or null
         */
        public EventData( long timeMillis, @Nullable Account account, @Nonnull String event, @Nullable String message, @Nullable String data, Object @Nullable [] extraColumns )
        {
            this.timeMillis = timeMillis;
            this.account = account;
            this.event = event;
            this.message = message;
            this.data = data;
            this.extraColumns = extraColumns;
        }

        /**
         * Get the time of the event.
         *
         * @return the milliseconds since 1970
         */
        public long getTimeMillis()
        {
            return timeMillis;
        }

        /**
         * Get the account that caused the event.
         *
         * @return the account or null
         */
        public @Nullable Account getAccount()
        {
            return account;
        }

        /**
         * Get the name of the event.
         *
         * @return the name
         */
        public @Nonnull String getEvent()
        {
            return event;
        }

        /**
         * Get the message of the event.
         *
         * @return the message or null
         */
        public @Nullable String getMessage()
        {
            return message;
        }

        /**
         * Get the further data of the event.
         *
         * @return the data or null
         */
        public @Nullable String getData()
        {
            return data;
        }

        /**
         * Get the values of the further columns.
         *
         * @return the values or null
         */
        public Object @Nullable [] getExtraColumns()
        {
            return extraColumns;
        }
    }
}
