package com.inet.http;

import com.inet.authentication.FormLoginServlet;
import com.inet.authentication.LoginServlet;
import com.inet.lib.util.ReaderSearchTree;
import com.inet.logging.LogManager;
import com.inet.permissions.AnonymousServlet;
import com.inet.plugin.DynamicExtensionManager;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * a light weighted manager for PluginServlets
 */
class PluginServletManager
{
    /**
     * Holds only the servlets whose init succeeded or that were carried over from the old manager;
     * destroy() walks exactly this list.
     */
    private List<PluginServlet> servlets;

    private ReaderSearchTree<PluginServlet> servletTree;

    private List<RootServletProvider> rootServletProviders;

    /**
     * Create a new manager
     * 
     * @param config config of the origin servlet
     * @param old an old manager of nullable
     * @throws ServletException if something went wrong
     */
    PluginServletManager( ServletConfig config, @Nullable PluginServletManager old ) throws ServletException
    {
        DynamicExtensionManager manager = DynamicExtensionManager.getInstance();
        rootServletProviders = manager.get( RootServletProvider.class );
        // The internal servlets below are appended after the plugin servlets in the same list that
        // the tree is built from, once the servlets whose init fails are dropped.
        servlets = manager.get( PluginServlet.class );
        // add internal servlets
        servlets.add( new AnonymousServlet() );
        servlets.add( new LoginServlet() );
        servlets.add( new FormLoginServlet() );

        // Servlets the old manager already holds are not initialized again, so a carried-over
        // instance is never initialized twice. contains compares with equals.
        List<PluginServlet> exclude = old != null ? old.servlets : null;
        Iterator<PluginServlet> iterator = servlets.iterator();
        while( iterator.hasNext() )
        {
            PluginServlet servlet = iterator.next();
            if( exclude == null || !exclude.contains( servlet ) )
            {
                try
                {
                    servlet.init( config );
                }
                catch( Throwable e )
                {
                    // A servlet whose init throws is dropped from the list, so destroy() never
                    // reaches it.
                    iterator.remove();
                    LogManager.getConfigLogger().error( "Servlet not init and not available: " + servlet.getClass().getName(), e );
                }
            }
        }
        servletTree = new ReaderSearchTree<PluginServlet>( servlets, PluginServlet::getPathSpec )
        {
            @Override
            protected void logDuplicateMessage( @Nonnull PluginServlet existing, @Nonnull PluginServlet duplicate,
                              @Nonnull Function<PluginServlet, String> keyMapper )
            {
                // Only a warning is logged for two servlets with the same path spec. Which one the
                // tree keeps is left to ReaderSearchTree.
                LogManager.getConfigLogger()
                    .warn( "Duplicate PluginServlet for path '" + duplicate.getPathSpec() + "' " + duplicate.getClass()
                        + ", " + existing.getClass() );
            }
        };
        // New servlets are initialized before old ones are destroyed. Only old servlets missing
        // from the new list are destroyed; the rest now belong to this manager.
        if( exclude != null )
        {
            for( PluginServlet servlet : exclude )
            {
                if( !servlets.contains( servlet ) )
                {
                    servlet.destroy();
                }
            }
        }
    }

    /**
     * Destroy all managed servlets
     */
    void destroy()
    {
        for( PluginServlet servlet : servlets )
        {
            servlet.destroy();
        }
    }

    /**
     * Find a {@link PluginServlet} to handle a root url (without context path)
     * 
     * @param url the root url without context path
     * @param request a request for the current request
     * @return a suitable {@link PluginServlet}
     */
    @Nullable
    PluginServlet matchRootServlet( @Nonnull String url, @Nonnull HttpServletRequest request )
    {
        // A provider with negative priority is ignored. A provider that throws is logged and
        // skipped, so the other providers still get a chance.
        List<RootServletPriorityMatch> allMatches = new ArrayList<>( rootServletProviders.size() );
        for( RootServletProvider provider : rootServletProviders )
        {
            try
            {
                RootServletPriorityMatch match = provider.getRootServletMatch( url, request );
                if( match.getPriority() >= 0 )
                {
                    allMatches.add( match );
                }
            }
            catch( Throwable th )
            {
                LogManager.getConfigLogger().error( th );
            }
        }
        if( allMatches.size() > 0 )
        {
            // The first match after sorting by the match type's own ordering wins. With no match
            // at all, null is returned.
            Collections.sort( allMatches );
            return allMatches.get( 0 ).getPluginServlet();
        }
        return null;
    }

    /**
     * Find a servlet by its path
     * 
     * @param path the path after domain
     * @return a suitable {@link PluginServlet} or null
     */
    PluginServlet findServletByPath( String path )
    {
        return servletTree.findPath( path );
    }
}
