/*
 * Checks that ServletFilterChain runs the Filter extensions registered in the shared
 * DynamicExtensionManager, in order of registration, and then calls the last chain given to its
 * constructor. Each step appends a mark to one trace. A second chain is built after the
 * registrations change. The finally block unregisters all three filters so that the singleton
 * manager keeps none of them for later tests.
 */
package com.inet.http.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.inet.plugin.DynamicExtensionManager;

import jakarta.servlet.Filter;

public class ServletFilterChainTest
{
    /**
     * The registered filters run in the order of their registration, then the last chain; a filter that does not go
     * on ends the request.
     */
    @Test
    public void filtersRunInOrderThenLast() throws Exception
    {
        StringBuilder trace = new StringBuilder();
        Filter a = ( req, res, chain ) -> {
            trace.append( "a" );
            chain.doFilter( req, res );
        };
        Filter b = ( req, res, chain ) -> {
            trace.append( "b" );
            chain.doFilter( req, res );
        };
        Filter stop = ( req, res, chain ) -> trace.append( "stop" );
        DynamicExtensionManager manager = DynamicExtensionManager.getInstance();
        manager.register( Filter.class, a );
        manager.register( Filter.class, b );
        try
        {
            // Null request and response are enough because no filter and not the last chain touch
            // them. Filters a and b each call chain.doFilter, so control reaches the last chain
            // and the trace reads "ablast".
            new ServletFilterChain( ( req, res ) -> trace.append( "last" ) ).doFilter( null, null );
            assertEquals( "ablast", trace.toString() );

            trace.setLength( 0 );
            // Unregistering b and registering it again after stop makes the order a, stop, b. Stop
            // never calls chain.doFilter, so neither b nor the last chain runs and the trace ends
            // as "astop".
            manager.unregister( Filter.class, b );
            manager.register( Filter.class, stop );
            manager.register( Filter.class, b );
            new ServletFilterChain( ( req, res ) -> trace.append( "last" ) ).doFilter( null, null );
            assertEquals( "astop", trace.toString() );
        }
        finally
        {
            manager.unregister( Filter.class, a );
            manager.unregister( Filter.class, b );
            manager.unregister( Filter.class, stop );
        }
    }
}
