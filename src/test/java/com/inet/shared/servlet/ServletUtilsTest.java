package com.inet.shared.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import jakarta.servlet.http.HttpServletRequest;

public class ServletUtilsTest
{
    /**
     * A redirect goes to a path on the same server, with the query of the request if the page has none; anything else
     * than a path goes to the root of the context.
     */
    @Test
    public void redirectStaysOnServer()
    {
        HttpServletRequest request = FakeRequest.create( "Host:", "example.com:8080", "getContextPath", "/ctx", "getQueryString", "a=1" );
        assertEquals( "http://example.com:8080/ctx/page?a=1", ServletUtils.createRedirectURL( request, "/ctx/page" ) );
        assertEquals( "http://example.com:8080/ctx/page?b=2", ServletUtils.createRedirectURL( request, "/ctx/page?b=2" ) );
        assertEquals( "http://example.com:8080/ctx/?a=1", ServletUtils.createRedirectURL( request, "http://evil.example/" ) );
        assertEquals( "http://example.com:8080/ctx/?a=1", ServletUtils.createRedirectURL( request, "@evil.example/" ) );
    }

    /**
     * The page after the login is the requested one, for the login form the page of this server that sent the form.
     */
    @Test
    public void requestPage()
    {
        assertEquals( "/ctx/report", ServletUtils.getRequestPage( FakeRequest.create( "getServletPath", "/report", "getRequestURI", "/ctx/report" ) ) );
        assertEquals( "/ctx/report?x=1", ServletUtils.getRequestPage( FakeRequest.create( "getServletPath", "/formlogin", "Host:", "example.com",
                                                                                          "Referer:", "http://example.com/ctx/report?x=1" ) ) );
        assertNull( ServletUtils.getRequestPage( FakeRequest.create( "getServletPath", "/formlogin", "Host:", "example.com", "Referer:",
                                                                     "http://example.com.evil.example/ctx/report" ) ) );
        assertNull( ServletUtils.getRequestPage( FakeRequest.create( "getServletPath", "/formlogin", "Host:", "example.com" ) ) );
    }
}
