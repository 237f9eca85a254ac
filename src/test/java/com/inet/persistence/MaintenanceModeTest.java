/*
 * Drives the static MaintenanceMode state machine and records every listener callback together
 * with the state seen at that moment. The listener registry is global, so the recorded list holds
 * the calls of both listeners in the sequence the mode chose.
 */
package com.inet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class MaintenanceModeTest
{
    /**
     * start() goes through PREPARE and SHUTDOWN to IN_PROGRESS and tells the listeners in their order; the persistence
     * may be reset only then; finish() returns to NONE.
     */
    @Test
    public void statesAndListeners()
    {
        List<String> calls = new ArrayList<>();
        // The listeners are added against their order values, so the expected sequence shows they
        // are called by order(), lowest first, not by when they were added.
        MaintenanceMode.addListener( listener( "late", 10, calls ) );
        MaintenanceMode.addListener( listener( "early", -10, calls ) );
        Persistence before = Persistence.getInstance();
        // Outside maintenance, reset is refused with an IllegalStateException.
        assertThrows( IllegalStateException.class, Persistence::reset );

        MaintenanceMode.start();
        assertEquals( MaintenanceMode.IN_PROGRESS, MaintenanceMode.getState() );
        // Once the mode is IN_PROGRESS, reset is allowed and the next getInstance yields a
        // different instance.
        Persistence.reset();
        assertNotSame( before, Persistence.getInstance() );
        MaintenanceMode.finish();
        assertEquals( MaintenanceMode.NONE, MaintenanceMode.getState() );
        // prepare runs in PREPARE and shutdown in SHUTDOWN, but finish sees NONE, so the state is
        // set back before the finish callbacks.
        assertEquals( List.of( "early prepare PREPARE", "late prepare PREPARE", "early shutdown SHUTDOWN", "late shutdown SHUTDOWN",
                               "early finish NONE", "late finish NONE" ), calls );
    }

    /**
     * Builds a listener that appends "name callback state" to the shared list for each of its
     * three callbacks.
     */
    private static MaintenanceModeListener listener( String name, int order, List<String> calls )
    {
        return new MaintenanceModeListener()
        {
            @Override
            public void prepare()
            {
                calls.add( name + " prepare " + MaintenanceMode.getState() );
            }

            @Override
            public void shutdown()
            {
                calls.add( name + " shutdown " + MaintenanceMode.getState() );
            }

            @Override
            public void finish()
            {
                calls.add( name + " finish " + MaintenanceMode.getState() );
            }

            @Override
            public int order()
            {
                return order;
            }
        };
    }
}
