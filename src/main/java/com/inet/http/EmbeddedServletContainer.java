package com.inet.http;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.logging.LogManager;
import com.inet.plugin.ApplicationDescription;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.websocket.jakarta.server.config.JakartaWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;

/**
 * Starts the embedded servlet container, Jetty, for a program that runs on its own, that is was not deployed into
 * another servlet container: the {@link PluginDispatcherServlet} on /*, the expandable listeners, sessions and the
 * web socket container, on the configured port.
 */
public class EmbeddedServletContainer
{
    private static final ConfigValue<Integer> PORT = new ConfigValue<>( ConfigKey.LISTENER_PORT );

    /**
     * Start the container on the port of the configuration, else on the default port of the application. It stops
     * when the program ends.
     *
     * @throws IllegalStateException if it can not be started, for example because the port is in use
     */
    public static void start()
    {
        Integer configured = PORT.get();
        int port = configured != null ? configured : ApplicationDescription.get().getDefaultPort();
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.addEventListener( new ExpandableServletContextListener() );
        context.addEventListener( new ExpandableServletRequestListener() );
        context.addEventListener( new ExpandableHttpSessionListener() );
        context.addServlet( PluginDispatcherServlet.class, "/*" ).setInitOrder( 0 );
        JakartaWebSocketServletContainerInitializer.configure( context, null );

        Server server = new Server( port );
        server.setHandler( context );
        server.setStopAtShutdown( true );
        try
        {
            server.start();
        }
        catch( Exception e )
        {
            throw new IllegalStateException( "The web server could not be started on port " + port, e );
        }
        LogManager.getConfigLogger().info( "Web server started on port " + port );
    }
}
