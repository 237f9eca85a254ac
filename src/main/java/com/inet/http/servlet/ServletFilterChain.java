package com.inet.http.servlet;

import com.inet.plugin.DynamicExtension;
import com.inet.plugin.DynamicExtensionManager;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Runs a request through the {@link Filter}s that are registered as extensions, in the order of their registration,
 * and then through the last chain. It follows filters that are registered or removed at run time.
 */
public class ServletFilterChain implements FilterChain
{
    private final FilterChain              last;

    private final DynamicExtension<Filter> filters = new DynamicExtension<>( Filter.class );

    /**
     * Create a chain.
     *
     * @param last the chain that gets the request after all filters, for example the dispatcher
     */
    public ServletFilterChain( @Nonnull FilterChain last )
    {
        this.last = last;
    }

    /**
     * Run the request through the filters and then the last chain. A filter that does not call its chain ends the
     * request.
     *
     * @param request the request
     * @param response the response
     * @throws IOException if a filter or the last chain fails to write
     * @throws ServletException if a filter or the last chain fails
     */
    @Override
    public void doFilter( ServletRequest request, ServletResponse response ) throws IOException, ServletException
    {
        Iterator<Filter> iterator = filters.get().iterator();
        new FilterChain()
        {
            @Override
            public void doFilter( ServletRequest req, ServletResponse res ) throws IOException, ServletException
            {
                if( iterator.hasNext() )
                {
                    iterator.next().doFilter( req, res, this );
                }
                else
                {
                    last.doFilter( req, res );
                }
            }
        }.doFilter( request, response );
    }

    /**
     * Stop following the registered filters; the chain is not used afterwards.
     */
    public void destroy()
    {
        DynamicExtensionManager.getInstance().unregisterListener( Filter.class, filters );
    }
}
