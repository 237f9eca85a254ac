package com.inet.authentication;

import com.inet.authentication.base.TwoFactorManager;
import com.inet.authentication.stayloggedin.StayLoggedInHandler;
import com.inet.http.PluginServlet;
import com.inet.http.error.ServletErrorHandler;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * If a login event is created using the formlogin.html as the login page, then it will be send to this servlet. The
 * login data is transferred to the processor from the session, the login is done with
 * {@link LoginProcessor#resolveUserAccountId} and then a redirect to the request page is sent.
 * 
 */
public class FormLoginServlet extends HttpServlet implements PluginServlet
{
    /**
     * Static and set in init, so it is shared with the static authenticate. It is null when no
     * TwoFactorManager is available, and then the second factor is skipped.
     */
    private static TwoFactorManager twoFactorManager;

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getPathSpec()
    {
        return "/formlogin";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServletConfig config ) throws ServletException
    {
        super.init( config );
        twoFactorManager = ServerPluginManager.getInstance().getOptionalInstance( TwoFactorManager.class );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings(
        value = "UNVALIDATED_REDIRECT",
        justification = "Validation occur in ServletUtils.createRedirectURL" )
    public void service( HttpServletRequest request, HttpServletResponse response )
        throws ServletException,
        IOException
    {
        // the page to redirect to after the login
        String redirectPage = ServletUtils.getRequestPage( request );
        // Without a stored request page there is nowhere to return to, so a direct call is
        // rejected.
        if( redirectPage == null )
        {
            ServletErrorHandler.sendErrorPage( request, response,
                                               new ServletException( "Do not call this URL directly." ) );
            return;
        }

        // getSession(true) creates an empty session when the cookie is missing, which leads to the
        // "Session lost" branch.
        Object obj = request.getSession( true ).getAttribute( "WebUserInfo" );
        if( obj instanceof RemoteLoginProcessor && ((RemoteLoginProcessor)obj).supportsFormLogin() )
        {
            RemoteLoginProcessor processor = (RemoteLoginProcessor)obj;
            if( processor.transferFormLoginData( request, response ) )
            {
                // check if we have a query string and remove it
                int pos = redirectPage.indexOf( '?' );
                // A '?' at position 0 is left in place. Otherwise the query moves from the page
                // path into the wrapped request's query string.
                if( pos > 0 )
                {
                    String query = redirectPage.substring( pos + 1 );
                    redirectPage = redirectPage.substring( 0, pos );
                    request = new HttpServletRequestWrapper( request )
                    {
                        @Override
                        public String getQueryString()
                        {
                            return query;
                        }
                    };
                }
                authenticate( processor, request, response );
                if( !response.isCommitted() )
                {
                    response.sendRedirect( ServletUtils.createRedirectURL( request, redirectPage ) );
                }
            }
        }
        else
        {
            // without a session the login processor can not be found, so formlogin is not possible
            ServletErrorHandler.sendErrorPage( request, response,
                                               new ServletException( "Session lost. You need to enable cookies." ) );
        }
    }

    /**
     * This will do the login for the request at the servlet with the processor. The response is needed to perform
     * 2-factor processes. It may be null, but then 2-factor authentication will not work.
     *
     * @param processor LoginProcessor which process the login request
     * @param request current HttpServletRequest
     * @param response current HttpServletResponse
     * @return the ID returned by the processor for the login
     */
    public static GUID authenticate( @Nonnull LoginProcessor processor, @Nullable HttpServletRequest request,
                                     @Nullable HttpServletResponse response )
    {
        return processor.resolveUserAccountId( userAccount -> {
            // This is an exact class match, so subclasses of NonSessionLoginProcessor still go
            // through the two-factor check.
            if( processor.getClass() == BaseUserManager.NonSessionLoginProcessor.class )
            {
                // ignore any 2-Factor process here
                UserManager.getInstance().setCurrentUserAccountID( userAccount.getID() );
                return true;
            }
            if( twoFactorManager != null )
            {
                if( !twoFactorManager.check( userAccount, request, response ) )
                {
                    // Returning false leaves the current user account unset.
                    return false;
                }
            }
            UserManager.getInstance().setCurrentUserAccountID( userAccount.getID() );
            // login success
            if( request != null && response != null )
            {
                AuthenticationDescription authenticationDescription = processor.getAuthenticationDescription();
                // The description name is preferred over the login source. If both are null, no
                // cookie is set.
                String loginName = authenticationDescription != null ? authenticationDescription.getName()
                                                                     : processor.getLoginSource();
                if( loginName != null )
                {
                    StayLoggedInHandler.handleCookie( loginName, request, response, true );
                }
            }
            return true;
        } );
    }

}
