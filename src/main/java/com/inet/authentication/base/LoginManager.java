package com.inet.authentication.base;

import com.inet.authentication.AccessForbiddenException;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.FormLoginServlet;
import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.authentication.TokenAuthenticationProvider;
import com.inet.authentication.stayloggedin.StayLoggedInHandler;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Joins HTTP requests with the login: it finds the login of a request, keeps it in the session and asks the client
 * for its login data.
 */
public class LoginManager
{
    /**
     * The session attribute that keeps the {@link LoginProcessor} of the session; {@link FormLoginServlet} reads it.
     */
    static final String                                  SESSION_KEY    = "WebUserInfo";

    private static final DynamicExtension<LoginListener> loginListeners = new DynamicExtension<>( LoginListener.class );

    private LoginManager()
    {
        // static members only
    }

    /**
     * Find the login of a request and make it the current one of the thread: the login kept in the session, a
     * principal of the servlet container, the login that the first provider by priority finds in the request (such
     * as one of the Authorization header), or a stay logged in cookie. A request without any of them goes on without
     * a user.
     *
     * @param request the request
     * @param response the response
     * @return true if the request may go on; false if the login failed and the client was asked for its login data
     */
    public static boolean initHttpRequest( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response )
    {
        HttpSession session = request.getSession( false );
        LoginProcessor processor = null;
        if( session != null )
        {
            processor = initUserAccount( session );
        }
        if( processor instanceof ServletLoginProcessor )
        {
            ((ServletLoginProcessor)processor).updateRequest( request );
        }
        if( processor != null && processor.getUserAccountID() != null )
        {
            return true;
        }

        LoginProcessor login;
        String loginID = null;
        String authorization = request.getHeader( "Authorization" );
        if( processor instanceof ServletLoginProcessor )
        {
            login = processor;
        }
        else if( request.getUserPrincipal() != null )
        {
            login = new ServletLoginProcessor( request );
        }
        else
        {
            login = createLoginProcessor( authorization, request );
            if( login == null )
            {
                // a stay logged in cookie that does not fit is ignored
                LoginProcessor cookieLogin = authorization == null ? StayLoggedInHandler.getLoginProcessor( request ) : null;
                if( cookieLogin != null )
                {
                    login( cookieLogin, request, response );
                }
                return true;
            }
            if( authorization != null && authorization.startsWith( "Basic " ) )
            {
                String[] credentials = BasicLoginProcessor.decodeCredentials( authorization );
                loginID = credentials == null ? null : credentials[0];
            }
        }
        if( login( login, request, response ) )
        {
            return true;
        }

        if( loginID == null )
        {
            loginID = login.getLoginID();
        }
        for( LoginListener listener : loginListeners.get() )
        {
            listener.userLoginFailed( loginID, request, response );
        }
        if( login instanceof RemoteLoginProcessor )
        {
            ((RemoteLoginProcessor)login).requestLoginData( request, response );
        }
        else
        {
            ServletErrorHandler.sendErrorPage( request, response, new AccessForbiddenException() );
        }
        return false;
    }

    /**
     * Log in and keep the login in the session.
     *
     * @param login the login
     * @param request the request
     * @param response the response
     * @return true if the login succeeded
     */
    private static boolean login( @Nonnull LoginProcessor login, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response )
    {
        // the session must exist before the login, so that the login is kept in it
        HttpSession session = request.getSession( true );
        if( login.getLoginID() == null || FormLoginServlet.authenticate( login, request, response ) == null )
        {
            return false;
        }
        session.setAttribute( SESSION_KEY, login );
        LoginProcessor.setCurrent( login );
        return true;
    }

    /**
     * Ask the providers in the order of their priority for the login of a request.
     *
     * @param authorization the Authorization header, null if the request has none
     * @param request the request
     * @return the login of the first provider that takes the request, null if none does
     */
    @Nullable
    private static LoginProcessor createLoginProcessor( @Nullable String authorization, @Nonnull HttpServletRequest request )
    {
        for( AuthenticationDescription description : getAllAuthenticationDescriptions() )
        {
            LoginProcessor login = description.getProvider().createLoginProcessor( description, authorization, request, false );
            if( login != null )
            {
                return login;
            }
        }
        return null;
    }

    /**
     * Ask the client to log in: with the login that waits in the session for its data, else with a new one of the
     * first provider whose logins ask the client.
     *
     * @param request the request
     * @param response the response that takes the request for the login data
     * @return true if the client was asked; false if no provider can ask
     */
    public static boolean forceLogin( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response )
    {
        HttpSession session = request.getSession( false );
        Object kept = session == null ? null : session.getAttribute( SESSION_KEY );
        RemoteLoginProcessor login = kept instanceof RemoteLoginProcessor && ((LoginProcessor)kept).getUserAccountID() == null ? (RemoteLoginProcessor)kept : null;
        if( login == null )
        {
            for( AuthenticationDescription description : getAllAuthenticationDescriptions() )
            {
                LoginProcessor created = description.getProvider().create( description );
                if( created instanceof RemoteLoginProcessor )
                {
                    login = (RemoteLoginProcessor)created;
                    break;
                }
            }
            if( login == null )
            {
                return false;
            }
            request.getSession( true ).setAttribute( SESSION_KEY, login );
        }
        login.requestLoginData( request, response );
        return true;
    }

    /**
     * Whether a request comes from a script of an application rather than from the navigation of a browser, which
     * tells with its header "Sec-Fetch-Mode: navigate".
     *
     * @param request the request
     * @return true if it is no navigation of a browser
     */
    public static boolean isApplicationRequest( @Nonnull HttpServletRequest request )
    {
        return !"navigate".equals( request.getHeader( "Sec-Fetch-Mode" ) );
    }

    /**
     * Make the login that a session keeps the current one of the thread.
     *
     * @param session the session
     * @return the login of the session, null if it has none
     */
    @Nullable
    public static LoginProcessor initUserAccount( @Nonnull HttpSession session )
    {
        Object kept = session.getAttribute( SESSION_KEY );
        if( !(kept instanceof LoginProcessor) )
        {
            return null;
        }
        LoginProcessor login = (LoginProcessor)kept;
        LoginProcessor.setCurrent( login );
        GUID id = login.getUserAccountID();
        if( id != null )
        {
            UserManager.getInstance().setCurrentUserAccountID( id );
        }
        return login;
    }

    /**
     * End the login of the current session and tell the {@link LoginListener}s.
     *
     * @param request the request of the logout, null if the login ends outside of a request
     * @param response the response of the logout, null if the login ends outside of a request
     */
    public static void userLoggedOut( @Nullable HttpServletRequest request, @Nullable HttpServletResponse response )
    {
        UserManager userManager = UserManager.getInstance();
        GUID id = userManager.getCurrentUserAccountID();
        UserAccount account = id == null ? null : userManager.getUserAccount( id );
        if( request != null && response != null )
        {
            StayLoggedInHandler.handleCookie( "", request, response, false );
        }
        HttpSession session = request != null ? request.getSession( false ) : SessionStore.getHttpSession( false );
        if( session != null )
        {
            session.removeAttribute( SESSION_KEY );
        }
        LoginProcessor.setCurrent( null );
        if( id != null )
        {
            userManager.setCurrentUserAccountID( null );
        }
        if( account != null )
        {
            // the user manager hears of the logins through the security login listener, of the logouts here
            if( userManager instanceof LoginListener )
            {
                ((LoginListener)userManager).userLoggedOut( account );
            }
            for( LoginListener listener : loginListeners.get() )
            {
                listener.userLoggedOut( account );
            }
        }
    }

    /**
     * Whether the logins of a source are those of a {@link TokenAuthenticationProvider}.
     *
     * @param loginSource the login source, the name of an authentication description
     * @return true for a token login
     */
    public static boolean isTokenLoginSource( @Nullable String loginSource )
    {
        for( AuthenticationDescription description : getAllAuthenticationDescriptions() )
        {
            if( description.getName().equals( loginSource ) )
            {
                return description.getProvider() instanceof TokenAuthenticationProvider;
            }
        }
        return false;
    }

    /**
     * Get the descriptions of the registered authentication providers, the highest priority first.
     *
     * @return a new list
     */
    @Nonnull
    public static List<AuthenticationDescription> getAllAuthenticationDescriptions()
    {
        List<AuthenticationProvider> providers = new ArrayList<>( ServerPluginManager.getInstance().get( AuthenticationProvider.class ) );
        providers.sort( Comparator.comparingInt( AuthenticationProvider::getPriority ).reversed() );
        List<AuthenticationDescription> descriptions = new ArrayList<>();
        for( AuthenticationProvider provider : providers )
        {
            Map<String, String> settings = new HashMap<>();
            settings.put( AuthenticationDescription.PROVIDER, provider.name() );
            AuthenticationDescription description = provider.getAuthenticationDescription( settings, true, false );
            if( description != null )
            {
                descriptions.add( description );
            }
        }
        return descriptions;
    }
}
