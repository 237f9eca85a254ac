package com.inet.http;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * The HttpServlet which can be inserted by a plugin. This servlet interface must be used instead of the servlet api.
 */
public interface PluginServlet
{

    /**
     * @return the path spec at which this servlet is bound (e.g. /myservlet).
     */
    @Nonnull
    String getPathSpec();

    /**
     * Called by the framework to allow servlet to do necessary initialisations
     *
     * @param config the servlet configuration
     * @throws ServletException if the initialisation fails
     */
    void init( @Nonnull ServletConfig config )
        throws ServletException;

    /**
     * Called when the servlet is destroyed, see {@link jakarta.servlet.http.HttpServlet#destroy()}.
     */
    void destroy();

    /**
     * Service the request.
     *
     * @param req corresponding HTTP request
     * @param res HTTP response
     * @throws ServletException if the implementation target is throwing an {@link Exception}
     * @throws IOException if data can't be written into the response.
     */
    void service( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res )
        throws ServletException, IOException;
}
