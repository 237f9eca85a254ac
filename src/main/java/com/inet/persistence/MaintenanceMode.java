package com.inet.persistence;

import com.inet.annotations.JsonData;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * The current maintenance state of the server.
 */
@JsonData
public enum MaintenanceMode
{
    /**
     * All running.
     */
    NONE,
    /**
     * All components should prepare for a shutdown. E.g. close sockets for new access.
     */
    PREPARE,
    /**
     * The application will do a shutdown. All components.
     */
    SHUTDOWN,
    /**
     * Maintenance mode has started.
     */
    IN_PROGRESS;

    /**
     * Written only by StateNotifier.dispatch, for both local and cluster transitions.
     */
    private static volatile MaintenanceMode state = NONE;

    /**
     * Copy-on-write, so addListener may run while another thread takes the listener snapshot.
     */
    private static List<MaintenanceModeListener> listeners = new CopyOnWriteArrayList<>();

    private static StateNotifier NOTIFY = new StateNotifier();

    /**
     * Registers for cluster events in the background. It waits up to 100 × 100 ms (about 10 s) for
     * the core plugin id, then registers anyway. A failure is only logged, and this node then gets
     * no remote state changes.
     */
    static
    {
        ForkJoinPool.commonPool().execute( () -> {
            try
            {
                // wait for server plugin init
                int maxWaitCounter = 100;
                while( ServerPluginManager.getInstance().getCorePluginId() == null && maxWaitCounter-- > 0 )
                {
                    Thread.sleep( 100 );
                }
                Persistence.getInstance().registerListener( NOTIFY );
            }
            catch( Throwable ex )
            {
                LogManager.getConfigLogger().error( ex );
            }
        } );
    }

    /**
     * Add a listener to handle the maintenance mode.
     *
     * @param l listener
     */
    public static void addListener( @Nonnull MaintenanceModeListener l )
    {
        listeners.add( l );
    }

    /**
     * The snapshot is sorted by order(), ascending. Arrays.sort on objects is stable, so equal
     * orders keep their registration order.
     */
    private static @Nonnull MaintenanceModeListener[] getListener()
    {
        MaintenanceModeListener[] array = listeners.toArray( new MaintenanceModeListener[0] );
        Arrays.sort( array );
        return array;
    }

    /**
     *  Start the maintenance mode by starting all listener and send the state to all helper and nodes.
     */
    public static void start()
    {
        // The order is fixed: all prepare callbacks finish before any shutdown callback starts.
        sendAndNotify( PREPARE );
        sendAndNotify( SHUTDOWN );
        sendAndNotify( IN_PROGRESS );
    }

    /**
     *  Finish the maintenance mode by finish all listener and send the state to all helper and nodes.
     */
    public static void finish()
    {
        sendAndNotify( NONE );
    }

    /**
     * Get the current maintenance mode state.
     *
     * @return the current state
     */
    public static @Nonnull MaintenanceMode getState()
    {
        return state;
    }

    private static void sendAndNotify( @Nonnull MaintenanceMode state )
    {
        // The event goes to the cluster only while the plugin manager is in INIT; otherwise only
        // this node is notified.
        if( ServerPluginManager.getInstance().getState() == ServerPluginManager.ServerPluginManagerState.INIT )
        {
            Persistence.getInstance().sendEvent( state );
        }
        NOTIFY.dispatch( state );
    }

    private static class StateNotifier implements PersistenceListener<MaintenanceMode>
    {
        public void dispatch( @Nonnull MaintenanceMode state )
        {
            // The state is set before the callbacks run, so listeners already see the new state
            // through getState.
            MaintenanceMode.state = state;
            switch( state )
            {
                case NONE:
                    for( MaintenanceModeListener listener : getListener() )
                    {
                        listener.finish();
                    }
                    break;
                case PREPARE:
                    for( MaintenanceModeListener listener : getListener() )
                    {
                        listener.prepare();
                    }
                    break;
                case SHUTDOWN:
                    for( MaintenanceModeListener listener : getListener() )
                    {
                        listener.shutdown();
                    }
                    break;
                // IN_PROGRESS only records the state; no listener callback exists for it.
                default:
                    break;
            }
        }

        /**
         * Events from other nodes take the same path as local transitions.
         */
        @Override
        public void eventReceived( @Nonnull MaintenanceMode state )
        {
            dispatch( state );
        }
    }
}
