package com.inet.http.error;

import com.inet.authentication.base.LoginManager;
import com.inet.error.ErrorCodeHelper;
import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.StaticLogger;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * General Error handler
 */
public class ServletErrorHandler
{

    /**
     * This per-thread flag makes a nested sendErrorPage call on the same thread, for example from
     * a failing provider, return at once.
     */
    private static ThreadLocal<Boolean> recursionGuard = ThreadLocal.withInitial( () -> Boolean.FALSE );

    /**
     * Generate a error page
     *
     * @param request the HTTP request
     * @param response the HTTP response
     * @param th the occurred exception
     */
    public static void sendErrorPage( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                      @Nonnull Throwable th )
    {
        if( recursionGuard.get() )
        {
            // recursion detected - don't process
            return;
        }
        try
        {
            recursionGuard.set( true );
            sendErrorPageRecusive( request, response, th );
        }
        finally
        {
            // The flag is reset in finally so that a reused thread can handle later errors.
            recursionGuard.set( false );
        }
    }

    /**
     * Generate a error page
     *
     * @param request the HTTP request
     * @param response the HTTP response
     * @param th the occurred exception
     */
    public static void sendErrorPageRecusive( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                      @Nonnull Throwable th )
    {
        // Once the response is committed, status and headers can no longer change.
        if( response.isCommitted() )
        {
            // page was already committed - nothing we can do
            return;
        }
        try
        {
            // Ensure the input steam of the POST request is exhausted to be ready for the next HTTP request
            IOFunctions.skipAll( request.getInputStream() );
        }
        catch( Throwable th2 )
        {
            // ignore
        }

        List<PrioritizedProvider> providers = new ArrayList<>();
        List<ServletErrorHandlerProvider> list = ServerPluginManager.getInstance().get( ServletErrorHandlerProvider.class );
        // With no providers, or when the best priority is negative, the built-in HTML page below
        // is used.
        if( list.size() > 0 )
        {
            for( ServletErrorHandlerProvider pp : list )
            {
                int priority = pp.priority( request, response, th );
                providers.add( new PrioritizedProvider( priority, pp ) );
            }
            // The sort is descending by priority. For example, 10, 300 and -300 become 300, 10,
            // -300.
            Collections.sort( providers );
            PrioritizedProvider pp = providers.get( 0 );
            if( pp.priority >= 0 )
            {
                pp.getProvider().sendErrorPage( request, response, th );
                return;
            }
        }

        try
        {
            // Exceptions other than IOException thrown from here propagate to the caller.
            int code = ErrorCodeHelper.getHttpStatusCode( th );
            // A 401 asks the client to log in; the page below follows unless a redirect or the login page was sent.
            if( code == HttpServletResponse.SC_UNAUTHORIZED && !handleUnautorized( request, response ) )
            {
                return;
            }
            response.setStatus( code );
            ServletOutputStream out = response.getOutputStream();
            StringWriter error = new StringWriter();
            error.append( "<html>" );
            error.append( "<head><meta http-equiv='Content-Type' content='text/html;charset=UTF-8'/>" );
            error.append( "<title>Error " + code + "</title>" );
            error.append( "</head><body><h2>HTTP ERROR: " + code + "</h2><p>Problem accessing: " );
            // The request URI is HTML-encoded before it is embedded in the page.
            error.append( StringFunctions.encodeHTML( request.getRequestURI() ) );
            error.append( "<p>Reason:<pre>" );
            // Users who may not see stack traces get only the exception's toString.
            if( ErrorCodeHelper.isHideStackTraceToUser( th, request ) )
            {
                error.append( StringFunctions.encodeHTML( th.toString() ) );
            }
            else
            {
                StringWriter writer = new StringWriter();
                PrintWriter pw = new PrintWriter( writer );
                th.printStackTrace( pw );
                error.append( StringFunctions.encodeHTML( writer.toString(), false ) );
            }
            error.append( "</pre>" );
            error.append( "<hr /><i><small>Powered by " );
            error.append( ApplicationDescription.get().getApplicationName() );
            error.append( "</small></i>" );
            // The bytes are UTF-8 to match the charset declared in the meta tag.
            out.write( error.toString().getBytes( StandardCharsets.UTF_8 ) );
        }
        catch( IOException ie )
        {
            LogManager.getConfigLogger().error( ie );
        }
    }

    /**
     * Check if the source of the exception is a client abort
     *
     * Client abort is when the client closes a HTTP connection while the server is still sending data to the client
     *
     * @param th the thrown exception
     * @return true if the exception was caused by a client abort
     */
    public static boolean isClientAbort( @Nonnull Throwable th )
    {
        return StaticLogger.isClientAbort( th );
    }

    /**
     * Helper for handle Unauthorized.
     *
     * @param request the current request
     * @param response the current response
     * @return true = the response has data and is not commited, false = the response has not data and will be
     *         sendRedirected
     * @throws IOException if something went wrong
     */
    @SuppressFBWarnings( value = "UNVALIDATED_REDIRECT", justification = "Validation occur in ServletUtils.createRedirectURL" )
    public static boolean handleUnautorized( HttpServletRequest request, HttpServletResponse response )
        throws IOException
    {
        // The status is set before wrapping, so a later sendError(401) can be swallowed without
        // losing the status.
        response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
        // This is a one-element array so that the anonymous wrapper can set the flag.
        boolean[] outputWritten = new boolean[1];
        response = new HttpServletResponseWrapper( response )
        {
            @Override
            public ServletOutputStream getOutputStream() throws IOException
            {
                // Records that something requested the output stream, which means it may write a
                // body.
                outputWritten[0] = true;
                return super.getOutputStream();
            }

            @Override
            public void sendError( int sc ) throws IOException
            {
                // A 401 is already set above. Other codes still go through.
                if( sc != HttpServletResponse.SC_UNAUTHORIZED )
                {
                    super.sendError( sc );
                }
            }

            @Override
            public void flushBuffer() throws IOException
            {
                // Flushing is suppressed until output is requested, so the response stays
                // uncommitted and can still be redirected.
                if( outputWritten[0] )
                {
                    super.flushBuffer();
                }
            }
        };
        // A different non-null account ID after forceLogin means the login completed during this
        // call.
        GUID uid1 = UserManager.getInstance().getCurrentUserAccountID();
        if( LoginManager.forceLogin( request, response ) )
        {
            // LoginServlet was invoked to handle login
            GUID uid2 = UserManager.getInstance().getCurrentUserAccountID();
            if( uid2 != null && !Objects.equals( uid1, uid2 ) )
            {
                String target = ServletUtils.getRequestPage( request );
                if( target != null )
                {
                    response.sendRedirect( ServletUtils.createRedirectURL( request, target ) );
                    // false signals that a redirect was sent.
                    return false;
                }
            }
        }
        // Returns true only when no output stream was requested.
        return !outputWritten[0];
    }

    private static class PrioritizedProvider implements Comparable<PrioritizedProvider>
    {

        private int priority;

        private ServletErrorHandlerProvider provider;

        PrioritizedProvider( int priority, ServletErrorHandlerProvider provider )
        {
            this.priority = priority;
            this.provider = provider;
        }

        ServletErrorHandlerProvider getProvider()
        {
            return provider;
        }

        @Override
        public int compareTo( @Nonnull PrioritizedProvider o )
        {
            // The operands are swapped so that the highest priority sorts first.
            return Integer.compare( o.priority, priority );
        }
    }
}
