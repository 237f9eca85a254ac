package com.inet.http.websocket;

import com.inet.http.PluginServlet;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * The servlet at the path of the web socket. The web socket container of the servlet container takes the web socket
 * connections at /websocket before they reach the servlets (see {@link WebSocketServerEndpoint}); a request that
 * arrives here is a plain HTTP request, or the container has no web socket support, and is refused.
 */
public class WebSocketServlet implements PluginServlet
{
    /**
     * The logger of the web socket.
     */
    public static final Logger           LOGGER   = LogManager.getLogger( "WebSocket" );

    /**
     * The only instance.
     */
    public static final WebSocketServlet INSTANCE = new WebSocketServlet();

    private WebSocketServlet()
    {
    }

    /**
     * Register this servlet.
     *
     * @param manager the plugin manager
     */
    public void register( @Nonnull ServerPluginManager manager )
    {
        manager.register( PluginServlet.class, this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getPathSpec()
    {
        return "/websocket";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( @Nonnull ServletConfig config )
    {
        // nothing to prepare
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        // the connections belong to the web socket container
    }

    /**
     * Refuse the request with 400: only web socket connections are served here.
     *
     * @param req the request
     * @param res the response
     * @throws IOException if the response can not be sent
     */
    @Override
    public void service( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res ) throws IOException
    {
        LOGGER.debug( "No web socket connection: " + req.getRequestURI() + ", Upgrade: " + req.getHeader( "Upgrade" ) );
        res.sendError( HttpServletResponse.SC_BAD_REQUEST, "Only web socket connections are served here." );
    }
}
