package com.inet.shared.servlet;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.EncodingFunctions;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers for the servlet container that runs the server.
 */
public class ServletUtils
{
    /**
     * The path of the servlet that receives the login form; its requests come from the page that showed the form.
     */
    private static final String FORM_LOGIN_PATH = "/formlogin";

    private static volatile ServletContext servletContext;

    /**
     * Set the servlet context of the web application that runs the server.
     * 
     * @param context the context
     */
    public static void setServletContext( @Nullable ServletContext context )
    {
        servletContext = context;
    }

    /**
     * Returns the servlet context of the web application that runs the server.
     * 
     * @return the context, or null if none is set
     */
    public static @Nullable ServletContext getServletContext()
    {
        return servletContext;
    }

    /**
     * Copy the init parameters of the servlet, as given in the web.xml of a web application, into the current
     * configuration.
     *
     * @param config the configuration of the servlet
     */
    public static void loadConfigurationFromWebXml( @Nonnull ServletConfig config )
    {
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        for( String name : Collections.list( config.getInitParameterNames() ) )
        {
            configuration.put( name, config.getInitParameter( name ) );
        }
    }

    /**
     * Returns the length of the context path at the start of the request URI, the context of a proxy if one is used.
     * Example: the URI "/ctx/a%20b" in the context "/ctx" gives 4.
     *
     * @param request the request
     * @return the length, 0 for the root context
     */
    public static int getContextPathLength( @Nonnull HttpServletRequest request )
    {
        String contextPath = ProxyHttpServletRequest.getContextPath( request );
        if( contextPath == null || contextPath.isEmpty() )
        {
            return 0;
        }
        String uri = request.getRequestURI();
        if( uri.startsWith( contextPath ) )
        {
            return contextPath.length();
        }
        // the URI is encoded, the context path may be not
        String encoded = EncodingFunctions.encodeUrlPath( contextPath );
        return uri.startsWith( encoded ) ? encoded.length() : 0;
    }

    /**
     * Answer that the requested file does not exist: status 404.
     *
     * @param request the request
     * @param response the response
     * @throws IOException if the response can not be sent
     */
    public static void sendFileNotExist( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response ) throws IOException
    {
        response.sendError( HttpServletResponse.SC_NOT_FOUND, "Not found: " + request.getRequestURI() );
    }

    /**
     * Send the content of a URL, with the media type of its file name. A URL that does not exist gives 404.
     *
     * @param url the content, for example a resource of a plugin
     * @param request the request
     * @param response the response
     * @throws IOException if the content can not be read or sent
     */
    public static void sendStaticContent( @Nonnull URL url, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response )
        throws IOException
    {
        URLConnection connection = url.openConnection();
        InputStream in;
        try
        {
            in = connection.getInputStream();
        }
        catch( FileNotFoundException e )
        {
            sendFileNotExist( request, response );
            return;
        }
        try( InputStream input = in )
        {
            String type = MimeTypes.getMimeType( url.getPath() );
            if( type != null )
            {
                response.setContentType( type );
            }
            long length = connection.getContentLengthLong();
            if( length >= 0 )
            {
                response.setContentLengthLong( length );
            }
            input.transferTo( response.getOutputStream() );
        }
    }

    /**
     * Returns the page to show after a login: for the login form the page that showed it (its Referer, if on this
     * server), else the requested page itself. The page is a path on this server: the Referer's with its query, the
     * request URI without the query, which {@link #createRedirectURL(HttpServletRequest, String)} adds.
     *
     * @param request the request
     * @return the path; null for the login form without a Referer of this server
     */
    public static @Nullable String getRequestPage( @Nonnull HttpServletRequest request )
    {
        if( !FORM_LOGIN_PATH.equals( request.getServletPath() ) )
        {
            return request.getRequestURI();
        }
        String referer = request.getHeader( "Referer" );
        String server = ProxyHttpServletRequest.getHttpServerPort( request ).toString();
        if( referer == null || !referer.startsWith( server + '/' ) )
        {
            return null;
        }
        return referer.substring( server.length() );
    }

    /**
     * Create the URL to redirect to a page on this server. A page that is not a path, that is does not start with a
     * slash, is replaced by the root of the context, so that the redirect can not lead to another server. The query of
     * the request is added if the page has none.
     *
     * @param request the request, which gives the server and the query
     * @param page the path of the page, with the context path and maybe a query
     * @return the absolute URL
     */
    public static @Nonnull String createRedirectURL( @Nonnull HttpServletRequest request, @Nonnull String page )
    {
        if( !page.startsWith( "/" ) )
        {
            String contextPath = ProxyHttpServletRequest.getContextPath( request );
            page = (contextPath == null ? "" : contextPath) + '/';
        }
        StringBuffer url = ProxyHttpServletRequest.getHttpServerPort( request ).append( page );
        String query = request.getQueryString();
        if( query != null && page.indexOf( '?' ) < 0 )
        {
            url.append( '?' ).append( query );
        }
        return url.toString();
    }
}
