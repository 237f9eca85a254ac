package com.inet.http.websocket;

import jakarta.servlet.http.HttpSession;
import jakarta.websocket.Decoder;
import jakarta.websocket.Encoder;
import jakarta.websocket.Extension;
import jakarta.websocket.HandshakeResponse;
import jakarta.websocket.server.HandshakeRequest;
import jakarta.websocket.server.ServerEndpointConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * The configuration of a web socket endpoint at a path. Its endpoint is {@link WebSocketEndpoint}, for logged in
 * users; a subclass can name another one with {@link #getEndpointClass()}. The HTTP session of the handshake is given
 * to the endpoint in the user properties under the name of {@link HttpSession}.
 */
public class WebSocketServerEndpoint implements ServerEndpointConfig
{
    /**
     * Puts the HTTP session of the handshake into the user properties of the connection.
     */
    private static final Configurator CONFIGURATOR   = new Configurator()
    {
        @Override
        public void modifyHandshake( ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response )
        {
            Object session = request.getHttpSession();
            if( session != null )
            {
                sec.getUserProperties().put( HttpSession.class.getName(), session );
            }
        }
    };

    private final String              path;

    private final Map<String, Object> userProperties = new ConcurrentHashMap<>();

    /**
     * Create the configuration.
     *
     * @param path the path of the endpoint in the servlet context, for example "/websocket"
     */
    public WebSocketServerEndpoint( @Nonnull String path )
    {
        this.path = path;
    }

    /**
     * Returns the class of the endpoint, a {@link jakarta.websocket.Endpoint} with a public constructor without
     * parameters.
     *
     * @return {@link WebSocketEndpoint}
     */
    @Override
    public Class<?> getEndpointClass()
    {
        return WebSocketEndpoint.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getSubprotocols()
    {
        return List.of();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Extension> getExtensions()
    {
        return List.of();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Configurator getConfigurator()
    {
        return CONFIGURATOR;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Class<? extends Encoder>> getEncoders()
    {
        return List.of();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Class<? extends Decoder>> getDecoders()
    {
        return List.of();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getUserProperties()
    {
        return userProperties;
    }
}
