/*
 * Drives LoginManager.initHttpRequest with a request, a session and a response that are all
 * dynamic proxies built here. setUp registers the needed services once, creates one account with a
 * known password and sets the master password. Each test builds a request through request(), hands
 * it to initHttpRequest in the dispatcher's order, and then inspects the current user or the
 * recorded status and headers. endRequest clears the per-thread state after every test, so a later
 * request sees a user only if it comes from the session. A one-element array carries a session
 * from one request to the next.
 */
package com.inet.authentication.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.MasterLoginData;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.UserManagerInternal;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

/**
 * The login of HTTP requests through {@link LoginManager#initHttpRequest}, with requests and responses made here.
 */
public class LoginManagerTest
{
    /**
     * A new name on each run, since the accounts stay in the persistence.
     */
    private static final String NAME = "alice" + System.currentTimeMillis();

    /**
     * ID of the account created in setUp; the tests compare the current user against it.
     */
    private static GUID         alice;

    /**
     * Runs once for the class, so every test uses the same account and master password.
     */
    @BeforeAll
    public static void setUp()
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Registers a description only when none is present; the proxy answers getApplicationName
        // with "Test", and every other method gets null, or false or 0 for primitive results.
        if( spm.get( ApplicationDescription.class ).isEmpty() )
        {
            spm.register( ApplicationDescription.class, proxy( ApplicationDescription.class, ( method, args ) -> "getApplicationName".equals( method ) ? "Test" : null ) );
        }
        spm.register( AuthenticationProvider.class, new UserManagerInternal() );
        alice = UserManager.getInstance().createUserAccount( UserAccountType.Standard, new MutableUserData(),
                                                             new LoginSettings( LoginProcessor.SYSTEM_LOGIN_SOURCE, NAME, "secret" ) ).getID();
        // Gives masterPassword a known password to send.
        MasterLoginData.getLoginData().setPassword( "masterpw" );
    }

    /**
     * Also called in the middle of rightPasswordIsKeptInSession to end the first request, just as
     * it ends each test.
     */
    @AfterEach
    public void endRequest()
    {
        SessionStore.reset();
        SessionLocal.allRemoveThreadFromSession();
    }

    /**
     * A Basic header with the right password logs the user in, and the next request of the session has the user
     * without a header.
     */
    @Test
    public void rightPasswordIsKeptInSession()
    {
        Response response = new Response();
        // The request proxy fills this slot on its first getSession call that may create a
        // session, and the second request reads the same slot back.
        HttpSession[] session = new HttpSession[1];
        assertTrue( initHttpRequest( basic( NAME + ":secret" ), session, response ) );
        assertEquals( alice, UserManager.getInstance().getCurrentUserAccountID() );
        assertNotNull( session[0] );
        endRequest();

        // With the request state reset, no user is current, so the following check can only pass
        // through the session.
        assertNull( UserManager.getInstance().getCurrentUserAccountID() );
        // No Authorization header here: the user can only come from the attributes the first
        // request left in the shared session.
        assertTrue( initHttpRequest( null, session, new Response() ) );
        assertEquals( alice, UserManager.getInstance().getCurrentUserAccountID() );
        assertEquals( alice, LoginProcessor.getCurrent().getUserAccountID() );
    }

    /**
     * A wrong password is refused with 401 and a Basic challenge.
     */
    @Test
    public void wrongPasswordGetsChallenge()
    {
        Response response = new Response();
        // A fresh empty slot, so no session from another test is seen.
        assertFalse( initHttpRequest( basic( NAME + ":wrong" ), new HttpSession[1], response ) );
        assertEquals( HttpServletResponse.SC_UNAUTHORIZED, response.status );
        // The recorded headers keep one value per name, the last one set.
        assertTrue( response.headers.get( "WWW-Authenticate" ).startsWith( "Basic realm=" ) );
        assertNull( UserManager.getInstance().getCurrentUserAccountID() );
    }

    /**
     * The master password logs in as the master account.
     */
    @Test
    public void masterPassword()
    {
        assertTrue( initHttpRequest( basic( "Master:masterpw" ), new HttpSession[1], new Response() ) );
        assertEquals( UserManager.MASTER_ACCOUNT_ID, UserManager.getInstance().getCurrentUserAccountID() );
    }

    private static String basic( String credentials )
    {
        // Builds the header value from UTF-8 bytes, for example "alice:secret" gives "Basic
        // YWxpY2U6c2VjcmV0".
        return "Basic " + Base64.getEncoder().encodeToString( credentials.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * A request without credentials that needs a login gets the challenge.
     */
    @Test
    public void loginRequiredGetsChallenge()
    {
        Response response = new Response();
        // The request has no credentials, and access to the configuration is denied; the test
        // expects a 401 with a challenge rather than a plain error status.
        ServletErrorHandler.sendErrorPage( request( null, new HttpSession[1] ), response.proxy, new AccessDeniedException( Permission.CONFIGURATION ) );
        assertEquals( HttpServletResponse.SC_UNAUTHORIZED, response.status );
        assertTrue( response.headers.get( "WWW-Authenticate" ).startsWith( "Basic realm=" ) );
    }

    /**
     * Run a request as the dispatcher does.
     */
    private static boolean initHttpRequest( String authorization, HttpSession[] session, Response response )
    {
        // The request is stored in SessionStore before the login runs; endRequest resets it
        // afterwards.
        HttpServletRequest request = request( authorization, session );
        SessionStore.setHttpServletRequest( request );
        return LoginManager.initHttpRequest( request, response.proxy );
    }

    private static HttpServletRequest request( String authorization, HttpSession[] session )
    {
        return proxy( HttpServletRequest.class, ( method, args ) -> {
            switch( method )
            {
                case "getHeader":
                    // Only the Authorization header has a value; every other header name gives
                    // null.
                    return "Authorization".equals( args[0] ) ? authorization : null;
                case "getSession":
                    // Proxies pass null args for getSession(), which creates a session like
                    // getSession(true); getSession(false) before any login returns null and leaves
                    // the slot empty.
                    if( session[0] == null && (args == null || (Boolean)args[0]) )
                    {
                        session[0] = session();
                    }
                    return session[0];
                case "getRequestURI":
                case "getContextPath":
                    // Empty strings instead of null for the path methods.
                    return "";
                default:
                    return null;
            }
        } );
    }

    private static HttpSession session()
    {
        // Each call makes its own attribute map, so sessions never share attributes.
        Map<String, Object> attributes = new HashMap<>();
        return proxy( HttpSession.class, ( method, args ) -> {
            switch( method )
            {
                case "getAttribute":
                    return attributes.get( args[0] );
                case "setAttribute":
                    return attributes.put( (String)args[0], args[1] );
                case "removeAttribute":
                    return attributes.remove( args[0] );
                default:
                    return null;
            }
        } );
    }

    /**
     * A response that records its status and headers.
     */
    private static class Response
    {
        /**
         * Starts at 200, so a response on which neither setStatus nor sendError was called reads
         * as OK.
         */
        private int                       status  = HttpServletResponse.SC_OK;

        private final Map<String, String> headers = new HashMap<>();

        /**
         * Collects whatever is written through getOutputStream; no test inspects it.
         */
        private final ByteArrayOutputStream body  = new ByteArrayOutputStream();

        private final HttpServletResponse proxy   = proxy( HttpServletResponse.class, ( method, args ) -> {
            switch( method )
            {
                case "setStatus":
                case "sendError":
                    status = (Integer)args[0];
                    return null;
                case "getStatus":
                    return status;
                case "addHeader":
                case "setHeader":
                    // addHeader and setHeader both replace any earlier value of the same name.
                    headers.put( (String)args[0], (String)args[1] );
                    return null;
                case "getOutputStream":
                    // Each call gives a new stream, but all of them write into the same body
                    // buffer.
                    return new ServletOutputStream()
                    {
                        @Override
                        public void write( int b )
                        {
                            body.write( b );
                        }

                        @Override
                        public boolean isReady()
                        {
                            // Writes go straight to memory, so the stream is always ready.
                            return true;
                        }

                        @Override
                        public void setWriteListener( WriteListener writeListener )
                        {
                            // not asynchronous
                        }
                    };
                default:
                    return null;
            }
        } );
    }

    /**
     * Receives only the method name and the arguments, so the handlers can switch on the name.
     */
    private interface Handler
    {
        Object invoke( String method, Object[] args ) throws Exception;
    }

    /**
     * A proxy whose methods that the handler leaves unanswered give false or 0 for primitive results.
     */
    @SuppressWarnings( "unchecked" )
    private static <T> T proxy( Class<T> type, Handler handler )
    {
        // The handler is asked first; its result is passed on as it is unless it is null for a
        // primitive, non-void result.
        return (T)Proxy.newProxyInstance( LoginManagerTest.class.getClassLoader(), new Class<?>[] { type }, ( proxy, method, args ) -> {
            Object result = handler.invoke( method.getName(), args );
            Class<?> returnType = method.getReturnType();
            if( result == null && returnType.isPrimitive() && returnType != void.class )
            {
                // A proxy must not return null for a primitive result, since unboxing would fail.
                // boolean gets false, long gets 0L, and every other primitive gets Integer 0; for
                // example, isSecure on the request answers false.
                return returnType == boolean.class ? Boolean.FALSE : returnType == long.class ? (Object)0L : (Object)0;
            }
            return result;
        } );
    }
}
