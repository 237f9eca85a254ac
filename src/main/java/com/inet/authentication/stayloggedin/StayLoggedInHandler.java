package com.inet.authentication.stayloggedin;

import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps a user logged in beyond the session: a login whose request has the parameter "stayloggedin=true" gets a
 * cookie with the account ID and a random token; the account keeps only the hash of the token in
 * {@link StayLoggedInField}. A later request with the cookie logs in the account again.
 */
public class StayLoggedInHandler
{
    /**
     * The name of the cookie and of the request parameter that asks for it.
     */
    static final String                COOKIE  = "stayloggedin";

    private static final int           MAX_AGE = 30 * 24 * 60 * 60;

    private static final SecureRandom  RANDOM  = new SecureRandom();

    private StayLoggedInHandler()
    {
        // static members only
    }

    /**
     * Set the cookie after a login that asks for it, or drop it after a logout. The current user account is the one
     * that logged in or out.
     *
     * @param loginName the name of the login, kept with the token
     * @param request the request of the login or logout
     * @param response the response that takes the cookie
     * @param loggedIn true after a login, false after a logout
     */
    public static void handleCookie( @Nonnull String loginName, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                     boolean loggedIn )
    {
        if( loggedIn ? !"true".equals( request.getParameter( COOKIE ) ) : getCookieValue( request ) == null )
        {
            return;
        }
        UserManager userManager = UserManager.getInstance();
        GUID id = userManager.getCurrentUserAccountID();
        // the built-in master account keeps no data, so it does not stay logged in
        if( id == null || id.equals( UserManager.MASTER_ACCOUNT_ID ) )
        {
            return;
        }
        String token = null;
        String stored = null;
        if( loggedIn )
        {
            byte[] random = new byte[32];
            RANDOM.nextBytes( random );
            token = Base64.getUrlEncoder().withoutPadding().encodeToString( random );
            stored = loginName + ':' + hash( token );
        }
        String newValue = stored;
        userManager.updateUserData( id, StayLoggedInField.INSTANCE, old -> newValue );

        Cookie cookie = new Cookie( COOKIE, token == null ? "" : id + "." + token );
        cookie.setHttpOnly( true );
        cookie.setSecure( request.isSecure() );
        String contextPath = request.getContextPath();
        cookie.setPath( contextPath == null || contextPath.isEmpty() ? "/" : contextPath );
        cookie.setMaxAge( token == null ? 0 : MAX_AGE );
        response.addCookie( cookie );
    }

    /**
     * Get the login of the stay logged in cookie of a request.
     *
     * @param request the request
     * @return the login of the active account that the cookie names, null if the request has no cookie or its token
     *         is not the one of the account
     */
    @Nullable
    public static LoginProcessor getLoginProcessor( @Nonnull HttpServletRequest request )
    {
        String value = getCookieValue( request );
        int dot = value == null ? -1 : value.indexOf( '.' );
        if( dot <= 0 )
        {
            return null;
        }
        GUID id;
        try
        {
            id = GUID.valueOf( value.substring( 0, dot ) );
        }
        catch( IllegalArgumentException e )
        {
            return null;
        }
        UserManager userManager = UserManager.getInstance();
        UserAccount account = userManager.getUserAccount( id );
        String stored = account == null || !account.isActive() ? null : account.getValue( StayLoggedInField.INSTANCE );
        if( stored == null )
        {
            return null;
        }
        String expected = stored.substring( stored.lastIndexOf( ':' ) + 1 );
        String actual = hash( value.substring( dot + 1 ) );
        if( !MessageDigest.isEqual( expected.getBytes( StandardCharsets.US_ASCII ), actual.getBytes( StandardCharsets.US_ASCII ) ) )
        {
            return null;
        }
        return userManager.getNonSessionLoginProcessor( id );
    }

    @Nullable
    private static String getCookieValue( @Nonnull HttpServletRequest request )
    {
        Cookie[] cookies = request.getCookies();
        if( cookies != null )
        {
            for( Cookie cookie : cookies )
            {
                if( COOKIE.equals( cookie.getName() ) && !cookie.getValue().isEmpty() )
                {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    @Nonnull
    private static String hash( @Nonnull String token )
    {
        try
        {
            byte[] digest = MessageDigest.getInstance( "SHA-256" ).digest( token.getBytes( StandardCharsets.UTF_8 ) );
            return Base64.getEncoder().encodeToString( digest );
        }
        catch( NoSuchAlgorithmException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
