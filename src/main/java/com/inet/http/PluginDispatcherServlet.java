package com.inet.http;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.cache.CacheManager;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.BaseErrorCode;
import com.inet.error.BaseException;
import com.inet.error.ErrorCodeHelper;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.servlet.ServletFilterChain;
import com.inet.http.servlet.SessionStore;
import com.inet.http.utils.MimeTypes;
import com.inet.id.GUID;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.logging.PluginDispatcherEventLog;
import com.inet.persistence.Persistence;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.DynamicExtensionListener;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.shared.servlet.ServletUtils;
import com.inet.thread.SessionLocal;
import com.inet.thread.job.manager.JobManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * PluginDispatcherServlet, this is the servlet base of the application.<br>
 * It dispatches the requests to the registered plugin servlets.
 */
public class PluginDispatcherServlet extends HttpServlet implements FilterChain
{
    /**
     * All state is static, so it is shared by every servlet instance. The router is rebuilt
     * whenever the registered servlets or root providers change.
     */
    private static PluginServletManager router;

    private static DynamicExtensionListener extensionListener;

    private static String serverVersion;

    private static String serverUid;

    private static ServletFilterChain filterChain;

    /**
     * Holder class: the config values are created when HeaderConfigs is first used, not when the
     * servlet class loads.
     */
    private static abstract class HeaderConfigs
    {

        private static final ConfigValue<String> frameOptionConfig = new ConfigValue<String>(
                                                                                       ConfigKey.ALLOW_FRAME_EMBEDDING )
        {
            /**
             * Get the value for the HTTP Header "X-Frame-Options".
             * 
             * @return DENY = don't allow any embedding<br>
             *         SAMEORIGIN = allow from the same (server)-host<br>
             *         otherwise null, no header is set
             */
            public String frameOptionValue()
            {
                // Matching is case-insensitive. Any value other than deny or sameorigin gives
                // null, and then no header is sent.
                switch( super.get().toLowerCase() )
                {
                    case "deny" :
                        return "DENY";
                    case "sameorigin" :
                        return "SAMEORIGIN";
                    default :
                        return null;
                }
            }

            // get() returns the header value, not the raw configuration text.
            @Override
            public String get()
            {
                return frameOptionValue();
            }
        };

        private static final ConfigValue<String> crossdomainXmlConfig = new ConfigValue<>(
                                                                                           ConfigKey.CROSSDOMAIN_XML );

        private static final ConfigValue<String> robotsTxtConfig = new ConfigValue<>( ConfigKey.ROBOTS_TXT );

        private static final ConfigValue<String> securityTxtConfig = new ConfigValue<>( ConfigKey.SECURITY_TXT );

        private static final ConfigValue<Map<String, String>> httpHeaderConfig = new ConfigValue<>(
                                                                                                    ConfigKey.HTTP_HEADER_FIELDS );

        private static final ConfigValue<Map<String, String>> httpsHeaderConfig = new ConfigValue<>(
                                                                                                     ConfigKey.HTTPS_HEADER_FIELDS );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( final ServletConfig config ) throws ServletException
    {
        // filterChain is set only at the end of a successful init. Later or repeated init calls
        // return here until destroy clears it.
        if( filterChain != null )
        {
            return;
        }
        super.init( config );

        ServletUtils.setServletContext( config.getServletContext() );
        ServletUtils.loadConfigurationFromWebXml( config );

        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        // The plugin manager is started here only if nothing else has started it yet.
        if( serverPluginManager.getState() == ServerPluginManager.ServerPluginManagerState.PRE_INIT )
        {
            try
            {
                serverPluginManager.init( serverPluginManager.loadCoreServerPluginDescriptionForServerStart( null ) );
            }
            catch( Exception e )
            {
                throw new ServletException( e );
            }
        }

        router = new PluginServletManager( config, router );
        if( extensionListener == null )
        {
            extensionListener = new DynamicExtensionListener<Object>()
            {

                @Override
                public void valuesChanged( @Nonnull List values )
                {
                    try
                    {
                        // A failed rebuild is only logged, and the previous router stays in use.
                        router = new PluginServletManager( config, router );
                    }
                    catch( ServletException e )
                    {
                        LogManager.getConfigLogger().error( e );
                    }
                }
            };
            DynamicExtensionManager.getInstance().registerListener( PluginServlet.class, extensionListener );
            DynamicExtensionManager.getInstance().registerListener( RootServletProvider.class, extensionListener );
        }

        serverVersion = ApplicationDescription.get().getVersion().toString();
        serverUid = Persistence.getInstance().getUID();

        // Assigned last because it is the flag checked at the start of init. A failed init leaves
        // it null, so a later init can retry.
        filterChain = new ServletFilterChain( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        if( router != null )
        {
            router.destroy();
        }
        if( filterChain != null )
        {
            filterChain.destroy();
        }
        LogManager.stopSpooler();
        CacheManager.stopMemoryObserver();
        JobManager.stop();
        super.destroy();
        // Cleared after shutdown, so a later init builds the router and the chain again.
        router = null;
        filterChain = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service( ServletRequest req, ServletResponse response ) throws ServletException, IOException
    {
        HttpServletRequest request = (HttpServletRequest)req;
        try
        {
            // The possibly wrapped request is used for SessionStore and the error page. The URL
            // for the log message is read from the original req.
            request = ProxyHttpServletRequest.wrapRequestIfNeeded( request );

            SessionStore.setHttpServletRequest( request );

            filterChain.doFilter( request, response );
        }
        catch( ClientMessageException e )
        {
            // ClientMessageException are only send to the web application and need not to be logged on the server
            ServletErrorHandler.sendErrorPage( request, (HttpServletResponse)response, e );
        }
        catch( Throwable t )
        {
            // The client went away, so nothing is logged and no error page is sent.
            if( ServletErrorHandler.isClientAbort( t ) )
            {
                return;
            }

            // Check for unauthorized
            if( ErrorCodeHelper.isUnauthorizedCode( t ) || ErrorCodeHelper.isForbiddenCode( t ) )
            {
                // Authorization failures go only to the login logger, at debug level.
                LoginProcessor.LOGGER.debug( t );
            }
            else if( ErrorCodeHelper.isServiceUnavailable( t ) )
            {
                // log this as debug only as service is not available now
                LogManager.getApplicationLogger().debug( t );
            }
            else
            {
                // log the error together with the request URL
                Logger applicationLogger = LogManager.getApplicationLogger();
                String exceptionInfo = "";
                // Reading the URL may itself fail. The error is then logged with an empty prefix.
                try
                {
                    String query = ((HttpServletRequest)req).getQueryString();
                    exceptionInfo = t + " [Request URL: " + ((HttpServletRequest)req).getRequestURL()
                        + (StringFunctions.isEmpty( query ) ? "" : "?" + query) + "]\n";
                }
                catch( Throwable th )
                {
                    // ignore
                }
                applicationLogger.error( exceptionInfo, t );
            }

            // send the error message to the web page to show it in a dialog
            ServletErrorHandler.sendErrorPage( request, (HttpServletResponse)response, t );
        }
        finally
        {
            // Every response with status 400 or higher is recorded, including error pages sent by
            // the catch blocks above.
            if( HttpServletResponse.class.isAssignableFrom( response.getClass() ) )
            {
                HttpServletResponse httpResponse = (HttpServletResponse)response;
                if( httpResponse.getStatus() >= 400 )
                {
                    PluginDispatcherEventLog.Webserver.log( request, httpResponse );
                }
            }
            // Clears the thread-bound request and session state, so a pooled thread does not carry it
            // into the next request.
            SessionStore.reset();
            SessionLocal.allRemoveThreadFromSession();
        }
    }

    @Override
    public void doFilter( ServletRequest req, ServletResponse res ) throws ServletException, IOException
    {
        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)res;
        // These headers are set before routing, so they appear on every response, including
        // robots.txt, favicons and the health check.
        response.setHeader( "X-Server-Version", serverVersion );
        if( serverUid != null )
        {
            response.setHeader( "X-Server-UID", serverUid );
        }
        response.setHeader( "X-DNS-Prefetch-Control", "off" );

        // add http header elements
        String scheme = request.getScheme();
        // Only the exact scheme "https" selects the HTTPS header set.
        Map<String, String> fields = scheme.equals( "https" ) ? HeaderConfigs.httpsHeaderConfig.get()
            : HeaderConfigs.httpHeaderConfig.get();
        for( Map.Entry<String, String> entry : fields.entrySet() )
        {
            response.setHeader( entry.getKey(), entry.getValue() );
        }
        String frameOption = HeaderConfigs.frameOptionConfig.get();
        if( !StringFunctions.isEmpty( frameOption ) )
        {
            response.setHeader( "X-Frame-Options", frameOption );
        }

        String uri = request.getRequestURI();
        // Example: uri "/ctx/a%20b" with a context path length of 4 gives contextPath "/ctx" and
        // servletURI "/a b".
        int contextPathLen = ServletUtils.getContextPathLength( request );
        String servletURI = EncodingFunctions.decodeUrlPath( uri.substring( contextPathLen ) );
        String contextPath = uri.substring( 0, contextPathLen );
        // A request to the context root itself is handled as "/".
        if( servletURI.isEmpty() )
        {
            servletURI = "/";
        }
        boolean isPWAWorker = false;
        switch( servletURI )
        {
            case "/crossdomain.xml":
                sendConfigText( HeaderConfigs.crossdomainXmlConfig, request, response );
                return;

            case "/robots.txt":
                sendConfigText( HeaderConfigs.robotsTxtConfig, request, response );
                return;

            case "/.well-known/security.txt":
                sendConfigText( HeaderConfigs.securityTxtConfig, request, response );
                return;

            case "/.well-known/healthcheck.txt":
                sendHealthCheck( request, response );
                return;

            case "/favicon.ico":
                sendFavicon( request, response, false );
                return;

            case "/favicon.icns":
                sendFavicon( request, response, true );
                return;

            case "/pwaoffline/pwa-service-worker.js":
            case "/pwa-service-worker.js":
            case "/public/pwa-service-worker.js":
                // just use the file pwaoffline/pwa-service-worker.js
                servletURI = "/pwaoffline/pwa-service-worker.js";
                // All three URLs serve the same worker file. The flag lets it pass without the
                // login check below.
                isPWAWorker = true;
                break;
            default:
                // nothing to do
                break;
        }

        // check the user authentication if restricted
        if( isPWAWorker || servletURI.endsWith( "/weblib/manifest.webmanifest" )
            || LoginManager.initHttpRequest( request, response ) )
        {
            // Reached only for the PWA worker, the web manifest, or a request that
            // LoginManager.initHttpRequest accepted. Otherwise nothing is dispatched here.
            SessionStore.setHttpServletRequest( request );

            // set local and timezone of client.
            ClientLocale.setThreadLocale( request );
            ClientTimezone.setTimeZone( request );

            dispatch( contextPath, servletURI, request, response );
        }
    }

    /**
     * Get the servlet mapped for the given servletURI and call its service method.
     * 
     * @param servletURI valid servlet URI
     * @param request corresponding HTTP servlet request.
     * @param response HTTP servlet response.
     * @throws ServletException servlet exception.
     * @throws IOException IO exception.
     */
    public static void forward( String servletURI, HttpServletRequest request, HttpServletResponse response )
        throws ServletException, IOException
    {
        dispatch( request.getContextPath(), servletURI, request, response );
    }

    private static void dispatch( String contextPath, String servletURI, HttpServletRequest request,
                                  HttpServletResponse response )
        throws ServletException, IOException
    {
        GUID userID = UserManager.getInstance().getCurrentUserAccountID();
        if( userID != null )
        {
            // The ID of the current user is exposed in the X-User header only when a user is set.
            response.setHeader( "X-User", userID.toString() );
        }

        // An exact path match wins. Only when there is none are the root servlet providers asked,
        // with servletPath "/".
        PluginServlet servlet = router.findServletByPath( servletURI );
        String servletPath;
        if( servlet == null )
        {
            // no servlet for the path, ask the root servlet providers
            servlet = router.matchRootServlet( servletURI, request );
            servletPath = "/";
        }
        else
        {
            servletPath = servlet.getPathSpec();
        }

        // Examples: servletPath "/report" with "/report/x" gives "/x", and with "/report" gives
        // null. servletPath "/" with "/a" gives "/a", the whole URI.
        final String pathInfo = servletURI.length() <= servletPath.length() ? null
            : servletPath.length() == 1 ? servletURI : servletURI.substring( servletPath.length() );
        // The wrapper lets the plugin servlet see its own split of the path and the context path,
        // whatever the container's own mapping was.
        request = new HttpServletRequestWrapper( request )
        {
            @Override
            public String getPathInfo()
            {
                return pathInfo;
            }

            @Override
            public String getServletPath()
            {
                return servletPath;
            }

            @Override
            public String getContextPath()
            {
                return contextPath;
            }
        };
        if( servlet != null )
        {
            servlet.service( request, response );
        }
        else if( ServerPluginManager.IS_SERVLET_API )
        {
            // No servlet matched. With the Servlet API present this sends a not-found or
            // access-denied page; otherwise it sends a 500.
            ServletErrorHandler.sendErrorPage( request, response,
                                               new BaseException( BaseErrorCode.AccessDeniedOrFileNotExists, null,
                                                                  servletURI ) );
        }
        else
        {
            // WebSocket API is missing
            response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "WebSocket API is missing" );
        }
    }

    /**
     * sends the content of the given config text. The media type will be computed from the config key.
     * 
     * @param config containing the text that needs to be returned
     * @param request source request
     * @param response target response
     * @throws IOException if the output stream write failed
     */
    private static void sendConfigText( ConfigValue<String> config, HttpServletRequest request,
                                        HttpServletResponse response )
        throws IOException
    {
        String text = config.get();
        // An unset or blank value answers as if the file did not exist.
        if( text == null || text.trim().isEmpty() )
        {
            ServletUtils.sendFileNotExist( request, response );
            return;
        }

        // The content type comes from the config key name. If it is unknown, no content type is
        // set.
        String media = MimeTypes.getMimeType( config.getConfigKey().getKey() );
        if( media != null )
        {
            response.setContentType( media );
        }
        response.getOutputStream().write( text.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * give the icon to the page to show in the browser as favourite icon.
     *
     * @param servletRequest the HttpServletRequest of the current external request
     * @param servletResponse the HttpServletResponse for the final response.
     * @param withResolution true to deliver the ICNS icon, false for the ICO icon
     * @throws IOException if sending the icon to the response output stream is throwing an exception
     */
    public static void sendFavicon( HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                                    boolean withResolution )
        throws IOException
    {
        URL faviconURL = ApplicationDescription.get().getRemoteGuiInformation().getFaviconURL( withResolution );
        // With no icon configured, the request is answered as a missing file.
        if( faviconURL == null )
        {
            ServletUtils.sendFileNotExist( servletRequest, servletResponse );
            return;
        }

        ServletUtils.sendStaticContent( faviconURL, servletRequest, servletResponse );
    }

    /**
     * Sends a 200 (OK) HTTP response with the text "OK" for a healthcheck.
     * 
     * @param servletRequest the HttpServletRequest of the current external request
     * @param servletResponse the HttpServletResponse for the final response.
     * @throws IOException if sending the response fails
     */
    public static void sendHealthCheck( HttpServletRequest servletRequest, HttpServletResponse servletResponse )
        throws IOException
    {
        servletResponse.setContentType( "text/plain; charset=utf-8" );
        servletResponse.setStatus( HttpServletResponse.SC_OK );
        servletResponse.getOutputStream().write( "OK".getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * @return the current root Servlet. This Servlet can be null in error situations.
     * @param servletRequest The current HttpServletRequest.
     */
    public static @Nullable PluginServlet getRootServlet( HttpServletRequest servletRequest )
    {
        // The router is null before init and after destroy.
        return router != null ? router.matchRootServlet( "/", servletRequest ) : null;
    }

}
