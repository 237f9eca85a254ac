package com.inet.shared.servlet;

import jakarta.servlet.ServletContext;

import javax.annotation.Nullable;

/**
 * Helpers for the servlet container that runs the server.
 */
public class ServletUtils
{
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
}
