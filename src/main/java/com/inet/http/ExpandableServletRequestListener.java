/*
 * Forwards request start and end events to the ServletRequestListener extensions, which are looked
 * up lazily once the plugin manager is in INIT state. The first successful lookup also unregisters
 * BLOCK_FILTER, a filter that answers each request with a 500 error naming this class. On request
 * start, the request is stored in SessionStore before the extensions are called.
 */
package com.inet.http;

import com.inet.config.ConfigurationManager;
import com.inet.http.servlet.SessionStore;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletRequestEvent;
import jakarta.servlet.ServletRequestListener;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

public class ExpandableServletRequestListener implements ServletRequestListener
{

    /**
     * Stays null until the lookup succeeds; while null, both events skip the extensions and retry
     * the lookup.
     */
    private List<@Nonnull ServletRequestListener> extensions;

    private void init()
    {
        if( extensions == null
            && ServerPluginManager.getInstance().getState() == ServerPluginManager.ServerPluginManagerState.INIT )
        {
            // Done on the first successful lookup only, because extensions is non-null afterwards;
            // from then on requests no longer pass through the blocking filter.
            DynamicExtensionManager.getInstance().unregister( Filter.class, BLOCK_FILTER );
            extensions = ServerPluginManager.getInstance().get( ServletRequestListener.class );
        }
    }

    @Override
    public void requestDestroyed( ServletRequestEvent sre )
    {
        init();
        if( extensions != null )
        {
            for( ServletRequestListener listener : extensions )
            {
                listener.requestDestroyed( sre );
            }
        }
    }

    @Override
    public void requestInitialized( ServletRequestEvent sre )
    {
        // call all registered ServletRequestListener from an extension
        init();
        if( extensions != null )
        {
            // no user may be set on the thread yet, except in recovery mode
            assert UserManager.getInstance().getCurrentUserAccountID() == null
                || ConfigurationManager.isRecoveryMode() : String.valueOf( UserManager.getInstance().getCurrentUserAccountID() );
            // Stored before the extensions run, so they can reach the request through
            // SessionStore.
            SessionStore.setHttpServletRequest( (HttpServletRequest)sre.getServletRequest() );

            for( ServletRequestListener listener : extensions )
            {
                listener.requestInitialized( sre );
            }
        }
    }

    /**
     * One shared instance, so the unregister call above removes the very object registered under
     * Filter.class.
     */
    public static final Filter BLOCK_FILTER = new MissingRegistrationFilter();

    /**
     * Blocks all requests until this listener has been initialized.
     */
    static class MissingRegistrationFilter implements Filter
    {

        @Override
        public void init( FilterConfig filterConfig )
        {
        }

        @Override
        public void destroy()
        {
        }

        /**
         * Never calls the chain, so later filters and the servlet are not reached for a blocked
         * request.
         */
        @Override
        public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
            throws IOException, ServletException
        {
            ((HttpServletResponse)response).sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                                       "com.inet.http.ExpandableServletRequestListener must be registered" );
        }

    }
}
