package com.inet.shared.servlet;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Requests for the tests of this package: header fields and the results of getter methods from a map.
 */
class FakeRequest
{
    /**
     * Create a request.
     *
     * @param values pairs of a key and a value: a header field name with a colon ("Host:") or a getter name
     *            ("getRequestURI"); getScheme defaults to "http", getServerPort to 80, getContextPath to ""
     * @return the request
     */
    static HttpServletRequest create( Object... values )
    {
        Map<String, Object> map = new HashMap<>( Map.of( "getScheme", "http", "getServerPort", 80, "getContextPath", "" ) );
        for( int i = 0; i < values.length; i += 2 )
        {
            map.put( (String)values[i], values[i + 1] );
        }
        return (HttpServletRequest)Proxy.newProxyInstance( FakeRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                                                            ( proxy, method, args ) -> "getHeader".equals( method.getName() )
                                                                ? map.get( args[0] + ":" ) : map.get( method.getName() ) );
    }
}
