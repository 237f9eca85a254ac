/*
 * Logs each connection's lifecycle on the shared "WebSocket" logger of WebSocketServlet, with no
 * login check; WebSocketEndpoint extends it and calls this onOpen only after a user is found.
 */
package com.inet.http.websocket;

import com.inet.logging.StaticLogger;

import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.Session;

/**
 * The web socket endpoint at /public/websocket, which everybody may connect to, logged in or not.
 */
public class PublicWebSocketEndpoint extends Endpoint
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void onOpen( Session session, EndpointConfig config )
    {
        WebSocketServlet.LOGGER.debug( "Web socket opened: " + session.getId() + " " + session.getRequestURI() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClose( Session session, CloseReason closeReason )
    {
        WebSocketServlet.LOGGER.debug( "Web socket closed: " + session.getId() + " " + closeReason );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onError( Session session, Throwable thr )
    {
        // Failures that StaticLogger.isClientAbort accepts are logged at debug with only their
        // text; any other failure is logged at error level with the throwable passed along.
        if( StaticLogger.isClientAbort( thr ) )
        {
            WebSocketServlet.LOGGER.debug( "Web socket " + session.getId() + " aborted by the client: " + thr );
        }
        else
        {
            WebSocketServlet.LOGGER.error( "Web socket " + session.getId() + " failed", thr );
        }
    }
}
