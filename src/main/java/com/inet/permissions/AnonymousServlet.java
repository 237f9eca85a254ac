package com.inet.permissions;

import com.inet.authentication.base.LoginManager;
import com.inet.http.PluginServlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * The address at which a client goes on without a user: the login of the session ends and the client is sent to the
 * start page.
 */
public class AnonymousServlet extends HttpServlet implements PluginServlet
{
    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getPathSpec()
    {
        return "/anonymous";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        LoginManager.userLoggedOut( request, response );
        response.sendRedirect( request.getContextPath() + "/" );
    }
}
