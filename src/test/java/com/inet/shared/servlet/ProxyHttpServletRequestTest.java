package com.inet.shared.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ProxyHttpServletRequestTest
{
    /**
     * The server URL comes from the proxy header fields (RFC 7239 "Forwarded" and the X-Forwarded ones) before the
     * Host field and the connection, a quoted host before the proxy's own address; default ports are left out and bare
     * IPv6 hosts get brackets.
     */
    @Test
    public void serverUrlFromProxyHeaders()
    {
        assertEquals( "https://example.com", serverUrl( "Forwarded", "for=192.0.2.1;proto=https;host=example.com", "Host", "intern:8080" ) );
        assertEquals( "https://example.com:8443", serverUrl( "Forwarded", "proto=https;host=\"example.com:8443\";by=proxy.intern", "Host", "intern" ) );
        assertEquals( "https://example.com:8443", serverUrl( "X-Forwarded-Host", "example.com:8443", "X-Forwarded-Proto", "https", "Host", "intern" ) );
        assertEquals( "http://example.com:81", serverUrl( "X-Forwarded-Server", "example.com", "X-Forwarded-Port", "81" ) );
        assertEquals( "http://[::1]", serverUrl( "Host", "::1" ) );
        assertEquals( "http://[::1]", serverUrl( "Host", "[::1]:80" ) );
        assertEquals( "https://intern", serverUrl( "getScheme", "https", "getServerName", "intern", "getServerPort", 443 ) );
        assertEquals( "http://given:1", serverUrl( "getParameter", "http://given:1" ) );
    }

    /**
     * The context of a proxy replaces the context of the server at the start of the request URI and URL.
     */
    @Test
    public void proxyContextReplacesContextPath()
    {
        ProxyHttpServletRequest request = ProxyHttpServletRequest.wrapRequestIfNeeded( FakeRequest.create( "X-Forwarded-Prefix:", "proxy/", "Host:",
                                                                                                            "example.com", "getContextPath", "/ctx",
                                                                                                            "getRequestURI", "/ctx/a%20b" ) );
        assertEquals( "/proxy/a%20b", request.getRequestURI() );
        assertEquals( "http://example.com/proxy/a%20b", request.getRequestURL().toString() );
        assertEquals( 6, ServletUtils.getContextPathLength( request ) );
    }

    private static String serverUrl( Object... headersAndValues )
    {
        for( int i = 0; i < headersAndValues.length; i += 2 )
        {
            if( !((String)headersAndValues[i]).startsWith( "get" ) )
            {
                headersAndValues[i] += ":";
            }
        }
        return ProxyHttpServletRequest.getHttpServerPort( FakeRequest.create( headersAndValues ) ).toString();
    }
}
