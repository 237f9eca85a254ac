package com.inet.persistence;

import javax.annotation.Nonnull;

/**
 * Listener to react to {@link MaintenanceMode}.
 */
public interface MaintenanceModeListener extends Comparable<MaintenanceModeListener>
{
    /**
     * All components should prepare for a shutdown. E.g. close sockets for new access.
     */
    default void prepare()
    {
        // do nothing
    }

    /**
     * The application will do a shutdown. All components.
     */
    default void shutdown()
    {
        // do nothing
    }

    /**
     * Maintenance mode has finished. Restart components again.
     */
    default void finish()
    {
        // do nothing
    }

    /**
     * The order for the execution. The execution order will depend on every {@link MaintenanceModeListener}.
     * @return the order, default 0.
     */
    default int order()
    {
        return 0;
    }

    @Override
    default int compareTo( @Nonnull MaintenanceModeListener o )
    {
        // Lower order values run first in every phase. Integer.compare avoids the overflow that
        // subtracting two ints could cause.
        return Integer.compare( order(), o.order() );
    }
}
