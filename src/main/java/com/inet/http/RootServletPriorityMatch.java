package com.inet.http;

import java.util.Objects;

/**
 * Result of a {@link RootServletProvider} call.
 *
 */
public class RootServletPriorityMatch implements Comparable<RootServletPriorityMatch>
{

    private final int priority;

    private final PluginServlet servlet;

    /**
     * Creates a new instance.
     * 
     * @param priority the priority, or {@code -1} if no match
     * @param servlet the servlet to use if matched
     */
    public RootServletPriorityMatch( int priority, PluginServlet servlet )
    {
        this.priority = priority;
        this.servlet = servlet;
        // A servlet is required only for a match. A negative priority means no match and may carry
        // null, as NO_MATCH does.
        if( priority >= 0 )
        {
            Objects.requireNonNull( servlet );
        }
    }

    /**
     * @return priority. This value will also be used for sorting of multiple registered servlets. A negative number
     *         means no match.
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * @return servlet if this is not a negative match
     */
    public PluginServlet getPluginServlet()
    {
        return servlet;
    }

    @Override
    public int compareTo( RootServletPriorityMatch o )
    {
        // The operands are swapped to sort in descending order. Example: priority 5 sorts before
        // 2, and a no-match (-1) sorts last.
        return Integer.compare( o.priority, priority );
    }
}
