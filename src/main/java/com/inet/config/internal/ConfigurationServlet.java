package com.inet.config.internal;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.http.PluginServlet;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads and sets the values of the current configuration over HTTP, for users with the permission
 * {@link Permission#CONFIGURATION}: GET /config/&lt;key&gt; gives the text of the key, PUT /config/&lt;key&gt; stores
 * the body as its new text, an empty body returns the key to its default.
 */
public class ConfigurationServlet extends HttpServlet implements PluginServlet
{
    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getPathSpec()
    {
        return "/config";
    }

    /**
     * Checks the permission, then handles the method.
     *
     * @param request the request
     * @param response the response
     * @throws AccessDeniedException if the current user lacks the permission, or nobody is logged in
     * @throws ServletException if the request fails
     * @throws IOException if the response can not be written
     */
    @Override
    public void service( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response ) throws ServletException, IOException
    {
        if( !SystemPermissionChecker.checkHostingAccess( Permission.CONFIGURATION ) )
        {
            throw new AccessDeniedException( Permission.CONFIGURATION );
        }
        super.service( request, response );
    }

    /**
     * Send the text of the key as plain text; an unknown key gets 404.
     */
    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        ConfigKey key = getKey( request );
        if( key == null )
        {
            ServletUtils.sendFileNotExist( request, response );
            return;
        }
        String value = ConfigurationManager.getInstance().getCurrent().get( key );
        response.setContentType( "text/plain; charset=utf-8" );
        response.getOutputStream().write( (value == null ? "" : value).getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Store the body, UTF-8 text, as the text of the key and answer 204; an unknown key gets 404.
     */
    @Override
    protected void doPut( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        ConfigKey key = getKey( request );
        if( key == null )
        {
            ServletUtils.sendFileNotExist( request, response );
            return;
        }
        String value = new String( request.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        ConfigurationManager.getInstance().getCurrent().put( key.getKey(), value.isEmpty() ? null : value );
        response.setStatus( HttpServletResponse.SC_NO_CONTENT );
    }

    /**
     * Returns the key that the path info names, for example "/robots.txt".
     *
     * @param request the request
     * @return the key or null if the path names none
     */
    private static @Nullable ConfigKey getKey( @Nonnull HttpServletRequest request )
    {
        String pathInfo = request.getPathInfo();
        if( pathInfo != null )
        {
            for( ConfigKey key : ConfigKey.values() )
            {
                if( pathInfo.equals( "/" + key.getKey() ) )
                {
                    return key;
                }
            }
        }
        return null;
    }
}
