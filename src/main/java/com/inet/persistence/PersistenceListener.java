package com.inet.persistence;

import javax.annotation.Nonnull;

/**
 * Listener to receive messages from the cluster.
 *
 * @param <T> the event type
 */
public interface PersistenceListener<T>
{
    /**
     * The specific event was send out to the cluster.
     *
     * @param event the event
     */
    void eventReceived( @Nonnull T event );
}
