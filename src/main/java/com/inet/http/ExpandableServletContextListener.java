/*
 * Registers two web socket endpoints with the container's ServerContainer and sets a 3000 ms async
 * send timeout when the context starts, then forwards start and stop events to the
 * ServletContextListener extensions. The extension list is looked up lazily, and only once the
 * plugin manager is in INIT state. Before that, both events skip the extensions, and a later event
 * tries the lookup again.
 */
package com.inet.http;

import com.inet.http.websocket.PublicWebSocketEndpoint;
import com.inet.http.websocket.WebSocketServerEndpoint;
import com.inet.http.websocket.WebSocketServlet;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.server.ServerContainer;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * This listener registers the web socket endpoints and forwards the context events to all ServletContextListeners
 * registered as extensions.
 */
public class ExpandableServletContextListener implements ServletContextListener
{

    /**
     * Stays null until the lookup succeeds; after that it is never refreshed, so listeners added
     * later are not called.
     */
    private List<@Nonnull ServletContextListener> extensions;

    private void init()
    {
        if( extensions == null
            && ServerPluginManager.getInstance().getState() == ServerPluginManager.ServerPluginManagerState.INIT )
        {
            extensions = ServerPluginManager.getInstance().get( ServletContextListener.class );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void contextDestroyed( ServletContextEvent sce )
    {
        init();
        if( extensions != null )
        {
            for( ServletContextListener listener : extensions )
            {
                listener.contextDestroyed( sce );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void contextInitialized( ServletContextEvent sce )
    {
        // The attribute holds a ServerContainer only where the container offers the web socket
        // API; otherwise endpoint setup is skipped and the extensions are still notified.
        Object container = sce.getServletContext().getAttribute( ServerContainer.class.getName() );

        if( container instanceof ServerContainer )
        {
            try
            {
                ((ServerContainer)container).addEndpoint( new WebSocketServerEndpoint( "/websocket" ) );

                ((ServerContainer)container).addEndpoint( new WebSocketServerEndpoint( "/public/websocket" )
                {
                    // Overrides only the endpoint class, so /public/websocket is served by
                    // PublicWebSocketEndpoint.
                    @Override
                    public Class<?> getEndpointClass()
                    {
                        return PublicWebSocketEndpoint.class;
                    }
                } );

                // 3 seconds async send timeout
                ((ServerContainer)container).setAsyncSendTimeout( 3000L );
            }
            catch( DeploymentException e )
            {
                // A failed deployment is only logged, so startup continues and the extensions
                // below still run.
                WebSocketServlet.LOGGER.error( e );
            }
        }

        init();
        if( extensions != null )
        {
            for( ServletContextListener listener : extensions )
            {
                listener.contextInitialized( sce );
            }
        }
    }
}
