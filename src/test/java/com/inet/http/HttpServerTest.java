/*
 * Starts the server as a separate Java process on a free port, together with a plugin compiled
 * from source at start-up, and checks its HTTP and web socket behaviour from outside. start()
 * writes the port, some configured texts and the master password into the configuration, puts the
 * plugin jar into the plugin directory, launches com.inet.Start and polls the health check until
 * it answers, then creates two users through the plugin. All tests share that one process and the
 * static client. stop() deletes the users, ends the process and its children, removes the jar and
 * log and clears the configuration values and password that start() set.
 */
package com.inet.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.eclipse.jetty.util.component.LifeCycle;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.authentication.MasterLoginData;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.ServerPluginManager;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.CloseReason;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.PongMessage;
import jakarta.websocket.Session;
import jakarta.websocket.WebSocketContainer;

/**
 * The program started as with the README's command, in a child process with a plugin jar of its own, and HTTP
 * requests to it.
 */
public class HttpServerTest
{
    /**
     * The plugin: /echo answers its servlet path and path info and (un)registers /late on POST (DELETE); /broken fails
     * its init; the root provider answers /rootpage...; /testusers creates (POST) or deletes (DELETE) the users
     * httpadmin with the permission CONFIGURATION and httpuser without, both with the password "secret".
     */
    private static final String PLUGIN = """
        package test.http;
        import com.inet.http.*;
        import com.inet.permissions.Permission;
        import com.inet.plugin.*;
        import com.inet.usersandgroups.api.user.*;
        import jakarta.servlet.ServletConfig;
        import jakarta.servlet.http.*;
        import java.io.IOException;
        import java.util.Set;
        @PluginInfo( id = "httptest", group = "test", dependencies = "inetcore" )
        public class HttpTestPlugin implements ServerPlugin {
            static final Servlet LATE = new Servlet( "/late" );
            public void registerExtension( ServerPluginManager spm ) {
                spm.register( PluginServlet.class, new Servlet( "/echo" ) );
                spm.register( PluginServlet.class, new Servlet( "/testusers" ) );
                spm.register( PluginServlet.class, new Servlet( "/broken" ) );
                Servlet root = new Servlet( "/" );
                spm.register( RootServletProvider.class, ( uri, req ) -> uri.startsWith( "/rootpage" ) ? new RootServletPriorityMatch( 1, root ) : RootServletProvider.NO_MATCH );
            }
            public void init( ServerPluginManager spm ) {}
            public void reset() {}
            public void restart() {}
            static class Servlet implements PluginServlet {
                final String path;
                Servlet( String path ) { this.path = path; }
                public String getPathSpec() { return path; }
                public void init( ServletConfig config ) { if( path.equals( "/broken" ) ) throw new IllegalStateException( path ); }
                public void destroy() {}
                public void service( HttpServletRequest req, HttpServletResponse res ) throws IOException {
                    boolean post = req.getMethod().equals( "POST" );
                    if( path.equals( "/testusers" ) ) {
                        UserManager users = UserManager.getInstance();
                        for( String name : new String[] { "httpadmin", "httpuser" } ) {
                            UserAccount account = users.findActiveUserAccount( "system", name );
                            if( account != null ) users.deleteUserAccount( account.getID() );
                            if( post ) {
                                account = users.createUserAccount( UserAccountType.Standard, new MutableUserData(), new LoginSettings( "system", name, "secret" ) );
                                if( name.equals( "httpadmin" ) ) users.updateUserPermissions( account.getID(), Set.of( Permission.CONFIGURATION ), Set.of() );
                            }
                        }
                    } else if( post ) {
                        DynamicExtensionManager.getInstance().register( PluginServlet.class, LATE );
                    } else if( req.getMethod().equals( "DELETE" ) ) {
                        DynamicExtensionManager.getInstance().unregister( PluginServlet.class, LATE );
                    }
                    res.getWriter().print( req.getServletPath() + "|" + req.getPathInfo() );
                }
            }
        }
        """;

    /**
     * Written into the configuration before the server starts; tests compare bodies and header
     * fields against these values, and stop() clears each key again. HTTP_HEADER_FIELDS holds
     * "Name: value" text, giving the header X-Test.
     */
    private static final Map<ConfigKey, String> CONFIG = Map.of( ConfigKey.ROBOTS_TXT, "User-agent: *\nDisallow: /", ConfigKey.CROSSDOMAIN_XML,
                                                                 "<cross-domain-policy/>", ConfigKey.HTTP_HEADER_FIELDS, "X-Test: yes" );

    /**
     * A client without a cookie handler, so its requests share no session; login() builds its own
     * client when it needs one.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Chosen in start() and used by every URL built in request() and connect().
     */
    private static int     port;

    private static File    jar;

    private static File    log;

    /**
     * The launched java process; the server itself may run in a child of it, which stop() has to
     * wait for as well.
     */
    private static Process server;

    @BeforeAll
    public static void start() throws Exception
    {
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // server can bind that number.
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        config.put( ConfigKey.LISTENER_PORT.getKey(), Integer.toString( port ) );
        CONFIG.forEach( ( key, value ) -> config.put( key.getKey(), value ) );
        // The Basic login "Master:masterpw" in login() relies on this password.
        MasterLoginData.getLoginData().setPassword( "masterpw" );

        // The jar has to be in place before the process starts, so the server finds the plugin at
        // start-up.
        File pluginDir = new File( ServerPluginManager.getInstance().getPluginDir().toString() );
        pluginDir.mkdirs();
        jar = new File( pluginDir, "httptest.jar" );
        writePluginJar( jar );
        // Standard output and error of the server go here; its content becomes the failure message
        // if the start does not succeed.
        log = File.createTempFile( "server", ".log" );
        // Same Java runtime and class path as the tests, so the child finds the program and all
        // its libraries.
        server = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-cp", System.getProperty( "java.class.path" ),
                                     "com.inet.Start" ).redirectErrorStream( true ).redirectOutput( log ).start();
        // Up to two minutes for the start, polling every 200 ms.
        long end = System.currentTimeMillis() + 120_000;
        while( true )
        {
            try
            {
                // Any status other than 200 keeps polling; a refused connection means nothing
                // listens on the port yet.
                if( get( "/.well-known/healthcheck.txt" ).statusCode() == 200 )
                {
                    break;
                }
            }
            catch( ConnectException e )
            {
                // not yet started
            }
            // A dead process or the passed deadline ends the wait with the log attached, instead
            // of polling on without end.
            if( !server.isAlive() || System.currentTimeMillis() > end )
            {
                fail( "The server did not start:\n" + Files.readString( log.toPath() ) );
            }
            Thread.sleep( 200 );
        }
        // Creates httpadmin and httpuser, which login() and webSocket() need.
        assertEquals( 200, send( "POST", "/testusers" ).statusCode() );
    }

    @AfterAll
    public static void stop() throws Exception
    {
        try
        {
            // The users can only be removed through the running plugin, so this is skipped when
            // the process is gone.
            if( server != null && server.isAlive() )
            {
                send( "DELETE", "/testusers" );
            }
        }
        finally
        {
            if( server != null )
            {
                // the server runs in a child of the started process (ProcessStarter); it must be gone before the
                // next test uses the base directory
                List<ProcessHandle> children = server.descendants().toList();
                // The descendants were listed before this call, since once the parent has ended
                // they may no longer be found as its descendants.
                server.destroy();
                // destroy only asks the process to end; waitFor blocks until it has.
                server.waitFor();
                for( ProcessHandle child : children )
                {
                    // Each child gets up to 60 seconds; a longer wait throws a TimeoutException
                    // out of stop().
                    child.onExit().get( 60, TimeUnit.SECONDS );
                }
            }
            // Removing the plugin jar keeps any later server start from loading it.
            jar.delete();
            log.delete();
            Configuration config = ConfigurationManager.getInstance().getCurrent();
            // Putting null for each key written in start() leaves later tests without these
            // values.
            config.put( ConfigKey.LISTENER_PORT.getKey(), null );
            CONFIG.keySet().forEach( key -> config.put( key.getKey(), null ) );
            MasterLoginData.getLoginData().setPassword( null );
        }
    }

    /**
     * The health check, the configured texts with their content type or 404 if unset, the header fields and the icon.
     */
    @Test
    public void wellKnownFilesAndHeaders() throws Exception
    {
        HttpResponse<String> health = get( "/.well-known/healthcheck.txt" );
        assertEquals( "OK", health.body() );
        // The health check response also carries the server version header.
        assertTrue( health.headers().firstValue( "X-Server-Version" ).isPresent() );

        HttpResponse<String> robots = get( "/robots.txt" );
        assertEquals( 200, robots.statusCode() );
        assertEquals( CONFIG.get( ConfigKey.ROBOTS_TXT ), robots.body() );
        // Each configured text has its own content type: plain text for robots.txt, XML for
        // crossdomain.xml.
        assertEquals( "text/plain", robots.headers().firstValue( "Content-Type" ).get() );
        // X-Frame-Options is set by the server itself, X-Test comes from HTTP_HEADER_FIELDS.
        assertEquals( "SAMEORIGIN", robots.headers().firstValue( "X-Frame-Options" ).get() );
        assertEquals( "yes", robots.headers().firstValue( "X-Test" ).get() );
        HttpResponse<String> crossdomain = get( "/crossdomain.xml" );
        assertEquals( CONFIG.get( ConfigKey.CROSSDOMAIN_XML ), crossdomain.body() );
        assertEquals( "application/xml", crossdomain.headers().firstValue( "Content-Type" ).get() );
        // security.txt is not set in CONFIG, hence 404.
        assertEquals( 404, get( "/.well-known/security.txt" ).statusCode() );
        assertEquals( 200, get( "/favicon.ico" ).statusCode() );
    }

    /**
     * An unknown path gives the HTML error page with 404, or the JSON error if the client asks for it.
     */
    @Test
    public void unknownPathGivesErrorPage() throws Exception
    {
        HttpResponse<String> html = get( "/no/such/page" );
        assertEquals( 404, html.statusCode() );
        assertTrue( html.body().contains( "HTTP ERROR: 404" ), html.body() );
        // The Accept value application/error-json switches the error body to JSON while the status
        // stays 404.
        HttpResponse<String> json = get( "/no/such/page", "Accept", "application/error-json" );
        assertEquals( 404, json.statusCode() );
        assertTrue( json.body().startsWith( "{\"error\":\"Access is denied or the file /no/such/page does not exist." ), json.body() );
    }

    /**
     * The servlets of the plugin get their servlet path and path info, the root provider gets the rest, and a servlet
     * registered at run time is routed until it is removed; one whose init failed is not.
     */
    @Test
    public void pluginServletsAndRootProvider() throws Exception
    {
        // The path spec /echo gives /echo as servlet path and the rest as path info; with no rest
        // the path info is null.
        assertEquals( "/echo|/a/b", get( "/echo/a/b" ).body() );
        assertEquals( "/echo|null", get( "/echo" ).body() );
        // No servlet claims /rootpage/x, so the root provider's match on the prefix /rootpage
        // serves it, with "/" as servlet path.
        assertEquals( "/|/rootpage/x", get( "/rootpage/x" ).body() );
        // The init of /broken threw, so the path is not routed and falls through to 404.
        assertEquals( 404, get( "/broken" ).statusCode() );
        assertEquals( 404, get( "/late/x" ).statusCode() );
        // POST to /echo registers /late at run time and DELETE removes it again; the assertions
        // before and after show that routing follows each change, so this order of requests
        // matters.
        send( "POST", "/echo" );
        assertEquals( "/late|/x", get( "/late/x" ).body() );
        send( "DELETE", "/echo" );
        assertEquals( 404, get( "/late/x" ).statusCode() );
    }

    /**
     * The configuration servlet needs a login (401 with a challenge, also for a wrong password) and the permission
     * (403); Basic authentication with a user's or the master password, and the login form whose session keeps the
     * user.
     */
    @Test
    public void login() throws Exception
    {
        String page = "/config/robots.txt";
        // Without credentials the configuration page asks for a login.
        assertEquals( 401, get( page ).statusCode() );
        HttpResponse<String> wrong = get( page, "Authorization", basic( "httpadmin:wrong" ) );
        assertEquals( 401, wrong.statusCode() );
        // The challenge offers Basic, so a client can retry with credentials.
        assertTrue( wrong.headers().firstValue( "WWW-Authenticate" ).get().startsWith( "Basic " ) );
        HttpResponse<String> admin = get( page, "Authorization", basic( "httpadmin:secret" ) );
        assertEquals( 200, admin.statusCode() );
        assertEquals( CONFIG.get( ConfigKey.ROBOTS_TXT ), admin.body() );
        // Master is the user name that goes with the master password set in start().
        assertEquals( 200, get( page, "Authorization", basic( "Master:masterpw" ) ).statusCode() );
        // httpuser logs in but lacks the permission CONFIGURATION, hence 403 rather than 401.
        assertEquals( 403, get( page, "Authorization", basic( "httpuser:secret" ) ).statusCode() );

        // A cookie manager keeps the session cookie across requests, as a browser would.
        HttpClient browser = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        assertEquals( 401, browser.send( request( page ).build(), HttpResponse.BodyHandlers.ofString() ).statusCode() );
        // The form posts the credentials, and the Referer tells the server where to send the
        // browser back afterwards.
        HttpRequest form = request( "/formlogin" ).header( "Referer", "http://127.0.0.1:" + port + page )
                                                  .header( "Content-Type", "application/x-www-form-urlencoded" )
                                                  .POST( HttpRequest.BodyPublishers.ofString( "username=httpadmin&password=secret" ) ).build();
        HttpResponse<String> redirect = browser.send( form, HttpResponse.BodyHandlers.ofString() );
        // HttpClient does not follow redirects by default, so the 302 and its Location arrive as
        // they are.
        assertEquals( 302, redirect.statusCode(), redirect.body() );
        assertEquals( "http://127.0.0.1:" + port + page, redirect.headers().firstValue( "Location" ).get() );
        // The same client now sends the session cookie, and the page answers without any
        // credentials.
        assertEquals( 200, browser.send( request( page ).build(), HttpResponse.BodyHandlers.ofString() ).statusCode() );
    }

    /**
     * A web socket client connects to /public/websocket, and to /websocket once it is logged in.
     */
    @Test
    public void webSocket() throws Exception
    {
        WebSocketContainer container = ContainerProvider.getWebSocketContainer();
        try
        {
            // The public path accepts a connection without a login.
            assertEquals( "pong", connect( container, "/public/websocket", null ) );
            // 1008 is the web socket close code for a policy violation, given here for the missing
            // login.
            assertEquals( "closed 1008", connect( container, "/websocket", null ) );
            // A request with Basic authentication starts a session; the cookie is cut before the
            // first ';' to keep only name=value without its attributes.
            String cookie = get( "/echo", "Authorization", basic( "httpuser:secret" ) ).headers().firstValue( "Set-Cookie" ).get();
            assertEquals( "pong", connect( container, "/websocket", cookie.substring( 0, cookie.indexOf( ';' ) ) ) );
        }
        finally
        {
            // The container holds client threads; stopping it ends them even when an assertion
            // failed.
            LifeCycle.stop( container );
        }
    }

    /**
     * Connect, send a ping and wait for the pong or the close of the server.
     *
     * @return "pong" or "closed" and the close code
     */
    private static String connect( WebSocketContainer container, String path, String cookie ) throws Exception
    {
        // Completed by whichever comes first, the pong or the close; later calls to complete leave
        // the value unchanged.
        CompletableFuture<String> result = new CompletableFuture<>();
        Endpoint endpoint = new Endpoint()
        {
            @Override
            public void onOpen( Session session, EndpointConfig config )
            {
                // The handler is added before the ping so that a fast pong is not missed.
                session.addMessageHandler( PongMessage.class, pong -> result.complete( "pong" ) );
                try
                {
                    // An empty payload is enough, since the server answers any ping with a pong.
                    session.getBasicRemote().sendPing( ByteBuffer.allocate( 0 ) );
                }
                catch( IOException e )
                {
                    // closed by the server, onClose tells
                }
            }

            @Override
            public void onClose( Session session, CloseReason reason )
            {
                // A refusing server closes the session, as with 1008 for /websocket without a
                // login.
                result.complete( "closed " + reason.getCloseCode().getCode() );
            }
        };
        ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator( new ClientEndpointConfig.Configurator()
        {
            @Override
            public void beforeRequest( Map<String, List<String>> headers )
            {
                // Only with a cookie is the session sent along with the handshake request.
                if( cookie != null )
                {
                    headers.put( "Cookie", List.of( cookie ) );
                }
            }
        } ).build();
        // Closing the session after the result is in fires onClose, which no longer changes the
        // completed future.
        try( Session session = container.connectToServer( endpoint, config, URI.create( "ws://127.0.0.1:" + port + path ) ) )
        {
            // Waits at most 10 seconds; a TimeoutException then fails the test.
            return result.get( 10, TimeUnit.SECONDS );
        }
    }

    private static HttpRequest.Builder request( String path )
    {
        // Plain HTTP to the loopback address on the chosen port.
        return HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port + path ) );
    }

    private static HttpResponse<String> get( String path, String... headers ) throws Exception
    {
        HttpRequest.Builder request = request( path );
        // Headers come as name/value pairs; an odd count runs past the end of the array.
        for( int i = 0; i < headers.length; i += 2 )
        {
            request.header( headers[i], headers[i + 1] );
        }
        return CLIENT.send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    private static HttpResponse<String> send( String method, String path ) throws Exception
    {
        // Sends any method without a body, such as POST or DELETE on /testusers and /echo.
        return CLIENT.send( request( path ).method( method, HttpRequest.BodyPublishers.noBody() ).build(), HttpResponse.BodyHandlers.ofString() );
    }

    private static String basic( String credentials )
    {
        // Encodes "user:password" as UTF-8 Base64, such as "Master:masterpw".
        return "Basic " + Base64.getEncoder().encodeToString( credentials.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Compile the plugin against the class path of the test and put it into a jar with its service entry.
     */
    private static void writePluginJar( File file ) throws IOException
    {
        // The class files go to a temporary directory before they are packed.
        Path classes = Files.createTempDirectory( "httptest" );
        JavaFileObject source = new SimpleJavaFileObject( URI.create( "string:///test/http/HttpTestPlugin.java" ), JavaFileObject.Kind.SOURCE )
        {
            @Override
            public CharSequence getCharContent( boolean ignoreEncodingErrors )
            {
                return PLUGIN;
            }
        };
        // -proc:none keeps annotation processors on the class path from running on the plugin; the
        // call returns false on a compile error, which fails the start.
        assertTrue( ToolProvider.getSystemJavaCompiler().getTask( null, null, null, List.of( "-d", classes.toString(), "-cp",
                                                                                               System.getProperty( "java.class.path" ), "-proc:none" ),
                                                                  null, List.of( source ) ).call() );
        try( JarOutputStream out = new JarOutputStream( new FileOutputStream( file ) ) )
        {
            // The standard service-loader file names the plugin class so that the server can find
            // it.
            out.putNextEntry( new JarEntry( "META-INF/services/com.inet.plugin.ServerPlugin" ) );
            out.write( "test.http.HttpTestPlugin".getBytes( StandardCharsets.UTF_8 ) );
            // This includes the nested Servlet class, which compiles to a file of its own; each
            // file is deleted once it is copied.
            for( File clazz : classes.resolve( "test/http" ).toFile().listFiles() )
            {
                out.putNextEntry( new JarEntry( "test/http/" + clazz.getName() ) );
                out.write( Files.readAllBytes( clazz.toPath() ) );
                clazz.delete();
            }
        }
    }
}
