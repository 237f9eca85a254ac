package com.inet.cache.internal;

import com.inet.cache.MemoryListener;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * One daemon thread for the caches: every second it runs the registered sweep tasks (the timeouts of the memory store
 * maps) and watches the heap. While the used heap is above 85% of the maximum, the {@link MemoryListener}s are told to
 * free memory. Tasks and listeners are held weakly, so they end with their owners.
 */
public final class MemoryObserver
{
    /**
     * The logger of the caches.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Cache" );

    private static final long INTERVAL = 1000;

    private static final double LIMIT = 0.85;

    private static final List<WeakReference<Runnable>> TASKS = new ArrayList<>();

    private static final List<WeakReference<MemoryListener>> LISTENERS = new ArrayList<>();

    private static volatile Thread thread;

    private MemoryObserver()
    {
        // static only
    }

    /**
     * Run a task every second. The task is held weakly, the caller must keep a reference as long as it should run.
     *
     * @param task the task
     */
    public static void addTask( @Nonnull Runnable task )
    {
        synchronized( TASKS )
        {
            TASKS.add( new WeakReference<>( task ) );
            start();
        }
    }

    /**
     * Tell a listener when the heap is low. The listener is held weakly.
     *
     * @param listener the listener
     */
    static void addListener( @Nonnull MemoryListener listener )
    {
        synchronized( TASKS )
        {
            LISTENERS.add( new WeakReference<>( listener ) );
            start();
        }
    }

    /**
     * Stop the observer thread. A later registration starts it again.
     */
    public static void stop()
    {
        Thread t;
        synchronized( TASKS )
        {
            t = thread;
            thread = null;
        }
        if( t != null )
        {
            t.interrupt();
        }
    }

    /**
     * Start the thread if it does not run. The caller holds the lock of TASKS.
     */
    private static void start()
    {
        if( thread == null )
        {
            thread = new Thread( MemoryObserver::run, "MemoryObserver" );
            thread.setDaemon( true );
            thread.start();
        }
    }

    /**
     * The loop of the observer thread.
     */
    private static void run()
    {
        Runtime runtime = Runtime.getRuntime();
        while( Thread.currentThread() == thread )
        {
            try
            {
                Thread.sleep( INTERVAL );
            }
            catch( InterruptedException ex )
            {
                return;
            }
            for( Runnable task : alive( TASKS ) )
            {
                try
                {
                    task.run();
                }
                catch( Throwable th )
                {
                    LOGGER.error( th );
                }
            }
            long used = runtime.totalMemory() - runtime.freeMemory();
            if( used > runtime.maxMemory() * LIMIT )
            {
                LOGGER.debug( "Memory low, used: " + used + ", max: " + runtime.maxMemory() );
                for( MemoryListener listener : alive( LISTENERS ) )
                {
                    try
                    {
                        listener.memoryLow();
                    }
                    catch( Throwable th )
                    {
                        LOGGER.error( th );
                    }
                }
            }
        }
    }

    /**
     * Get the living referents and drop the cleared references.
     *
     * @param refs the references
     * @param <T> the type
     * @return the living objects
     */
    @Nonnull
    private static <T> List<T> alive( @Nonnull List<WeakReference<T>> refs )
    {
        List<T> result = new ArrayList<>();
        synchronized( TASKS )
        {
            refs.removeIf( ref -> {
                T obj = ref.get();
                if( obj == null )
                {
                    return true;
                }
                result.add( obj );
                return false;
            } );
        }
        return result;
    }
}
