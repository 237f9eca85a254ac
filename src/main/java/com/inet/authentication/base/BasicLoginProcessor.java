package com.inet.authentication.base;

import com.inet.annotations.InternalApi;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.error.BaseErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.http.error.ServletErrorHandler;
import com.inet.plugin.ApplicationDescription;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nonnull;

/**
 * Base implementation of BasicAuthentication.
 */
@InternalApi
public abstract class BasicLoginProcessor extends RemoteLoginProcessor
{
    private static final Charset utf8Charset = StandardCharsets.UTF_8;

    private static final Charset latin1Charset = StandardCharsets.ISO_8859_1;

    /**
     * Static and filled on first use. The application name is read once and shared by all
     * instances.
     */
    private static String realm;

    /**
     * @param description the description of login processor
     */
    protected BasicLoginProcessor( AuthenticationDescription description )
    {
        super( description );
    }

    /**
     * If the user want to login
     *
     * @param httpRequest the current request of the client
     * @param httpResponse the response that will be send to the client.
     */
    @Override
    public void requestLoginData( HttpServletRequest httpRequest, HttpServletResponse httpResponse )
    {
        if (realm == null )
        {
            realm = ApplicationDescription.get().getApplicationName();
        }
        // Set before the wrapper is installed; later addHeader calls from the error handler are
        // dropped.
        httpResponse.addHeader( "WWW-Authenticate", "Basic realm=\"" + realm + "\"" );
        if( LOGGER.isDebug() )
        {
            LOGGER.debug( "WWW-Authenticate: Basic realm=\"" + realm + "\"" );
        }
        // Set before the wrapper below is installed, since the wrapper drops later setStatus
        // calls.
        httpResponse.setStatus( HttpServletResponse.SC_UNAUTHORIZED );

        // The following wrapper ignores further headers and status changes, so that the error page
        // is sent with the status 401 and the realm header set above.
        httpResponse = new HttpServletResponseWrapper( httpResponse )
        {
            @SuppressWarnings( "WeakerAccess" )
            @Override
            public void addHeader( String name, String value )
            {
                //intentionally blank, rest is done by ServletErrorHandler
            }

            /**
             * {@inheritDoc}
             */
            @SuppressWarnings( "WeakerAccess" )
            @Override
            public void setStatus( int sc )
            {
                //intentionally blank, to avoid losing the status 401 in ServletErrorHandler, due to multiple calls
            }
        };
        ServletErrorHandler.sendErrorPage( httpRequest, httpResponse, new ClientMessageException( BaseErrorCode.UserLoginRequired.getMsg( "" ) ) );
    }

    /**
     * Get username and password from Basic login at a request.
     *
     * @param request the current client request
     * @return an array with two elements for username and password.
     */
    private static String[] getCredentials( HttpServletRequest request )
    {
        // Returns null for a missing or non-Basic header; callers treat both as a failed login.
        String credential = request.getHeader( "Authorization" );
        if( credential == null )
        {
            return null;
        }
        if( !credential.startsWith( "Basic " ) )
        {
            LOGGER.error( "Wrong authorization header" );
            return null;
        }
        return decodeCredentials( credential );

    }

    /**
     * Expects "Basic " followed by Base64. Invalid Base64 throws an IllegalArgumentException to
     * the caller.
     */
    static String[] decodeCredentials( @Nonnull String credential )
    {
        // 6 is the length of "Basic ".
        credential = credential.substring( 6 );

        byte[] raw = Base64.getDecoder().decode( credential );

        String result = new String( raw, utf8Charset );
        // A replacement character means the bytes were not valid UTF-8. Latin-1 maps every byte,
        // so the fallback always decodes.
        if( result.contains( "\ufffd" ) )
        {
            result = new String( raw, latin1Charset );
        }

        // The limit of 2 keeps colons in the password: "user:pa:ss" gives {"user", "pa:ss"}. Text
        // with no colon is rejected.
        String[] userpassword = result.split( ":", 2 );
        if( userpassword.length != 2 )
        {
            LOGGER.error( "Invalid username:password in Authorization header" );
            return null;
        }
        return userpassword;
    }

    /**
     * When the new header with credentials is send from the client.
     *
     * @param httpRequest the current request of the client
     * @param httpResponse the response that will be send to the client.
     * @return true if login fails.
     */

    @Override
    public boolean transferClientLoginData( HttpServletRequest httpRequest, HttpServletResponse httpResponse )
    {
        // True means failure here; a processor that already has a login ID takes no new
        // credentials.
        if( getLoginID() != null )
        {
            return true;
        }
        String[] credentials = getCredentials( httpRequest );
        if( credentials == null )
        {
            return true;
        }
        try
        {
            return this.transferClientLoginData( credentials[0], credentials[1], httpRequest, httpResponse );
        }
        catch( Exception e )
        {
            // Checked exceptions from the subclass are wrapped, because this override cannot
            // declare them.
            if( e instanceof RuntimeException )
            {
                throw (RuntimeException)e;
            }
            throw new RuntimeException( e );
        }
    }

    /**
     * Handle new user and password logins. validate user and password.
     *
     * @param user login name of the user
     * @param password password of the user.
     * @param httpRequest the current request of the client
     * @param httpResponse the response that will be send to the client.
     * @return true if login fails.
     * @throws Exception if login is failed.
     */
    protected abstract boolean transferClientLoginData( @Nonnull String user, @Nonnull String password, @Nonnull HttpServletRequest httpRequest, @Nonnull HttpServletResponse httpResponse )
            throws Exception;

}
