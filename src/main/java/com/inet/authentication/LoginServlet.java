package com.inet.authentication;

import com.inet.authentication.base.LoginManager;
import com.inet.http.PluginServlet;
import com.inet.http.error.ServletErrorHandler;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * The address at which a client logs in: a logged in user is sent to the start page, anyone else is asked for the
 * login data.
 */
public class LoginServlet extends HttpServlet implements PluginServlet
{
    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getPathSpec()
    {
        return "/login";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        if( UserManager.getInstance().getCurrentUserAccountID() != null )
        {
            response.sendRedirect( request.getContextPath() + "/" );
        }
        else if( !LoginManager.forceLogin( request, response ) )
        {
            ServletErrorHandler.sendErrorPage( request, response, new AccessForbiddenException() );
        }
    }
}
