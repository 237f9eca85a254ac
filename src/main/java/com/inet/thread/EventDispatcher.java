package com.inet.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Holds listeners and hands events to them.
 *
 * @param <L> the listener type
 */
public class EventDispatcher<L>
{
    private final List<L> listeners = new CopyOnWriteArrayList<>();

    private final boolean async;

    /**
     * Create a dispatcher.
     *
     * @param async true to hand each event to the listeners in a background thread, false to do it in the calling
     *            thread
     */
    public EventDispatcher( boolean async )
    {
        this.async = async;
    }

    /**
     * Add a listener.
     *
     * @param listener the listener
     */
    public void registerListener( @Nonnull L listener )
    {
        listeners.add( listener );
    }

    /**
     * Remove a listener.
     *
     * @param listener the listener
     */
    public void unregisterListener( @Nonnull L listener )
    {
        listeners.remove( listener );
    }

    /**
     * @return a copy of the registered listeners, in the order of registration
     */
    public @Nonnull List<L> getListeners()
    {
        return new ArrayList<>( listeners );
    }

    /**
     * Hand an event to every listener registered now, in the order of registration.
     *
     * @param event the event, called with each listener
     */
    public void dispatchEvent( @Nonnull Consumer<L> event )
    {
        if( async )
        {
            List<L> current = getListeners();
            CompletableFuture.runAsync( () -> current.forEach( event ) );
        }
        else
        {
            listeners.forEach( event );
        }
    }
}
