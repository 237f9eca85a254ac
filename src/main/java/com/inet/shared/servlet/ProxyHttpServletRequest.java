package com.inet.shared.servlet;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.EncodingFunctions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpSession;

/**
 * Proxy to adjust some values if we are behind a proxy server like Apache or Nginx
 */
@InternalApi
public class ProxyHttpServletRequest extends HttpServletRequestWrapper
{
  private String cachedRequestURI;

  private HttpSession session;

  /**
   * @see #wrapRequestIfNeeded(HttpServletRequest)
   * @param request the request
   */
  ProxyHttpServletRequest( HttpServletRequest request )
  {
    super( request );
  }

  /**
   * Returns the request itself if it is already a ProxyHttpServletRequest, else a new proxy wrapper of it.
   *
   * @param request current request object, this can be already wrapper content
   * @return wrapped object or the original object
   */
  @Nonnull
  public static ProxyHttpServletRequest wrapRequestIfNeeded( @Nonnull HttpServletRequest request )
  {
    if( request instanceof ProxyHttpServletRequest )
    {
      return (ProxyHttpServletRequest)request;
    }
    return new ProxyHttpServletRequest( request );
  }

  /**
   * Returns the request uri, adjusted to the context of a proxy if one is used
   */
  @Override
  public String getRequestURI()
  {
    if( cachedRequestURI == null )
    {
      cachedRequestURI = buildRequestUri();
    }
    return cachedRequestURI;
  }

  @Nonnull
  private String buildRequestUri()
  {
    String context = getParameter( "context" );
    String proxyContext = getProxyContext( this );
    if( context != null && proxyContext != null )
    {
      if( context.length() > 0 && !context.startsWith( "/" ) )
      {
        context = "/" + context;
      }
      return proxyContext + EncodingFunctions.encodeUrlPath( context );
    }
    else if( proxyContext != null )
    {
      String proxyServerContext = super.getContextPath();
      String requestURI = super.getRequestURI();
      if( !requestURI.startsWith( proxyServerContext ) )
      {
        proxyServerContext = EncodingFunctions.encodeUrlPath( proxyServerContext );
      }
      return proxyContext + requestURI.substring( proxyServerContext.length() );
    }
    return super.getRequestURI();
  }

  /**
   * Optional context of the Apache or Nginx
   */
  @Override
  public StringBuffer getRequestURL()
  {
    StringBuffer baseURL = getHttpServerPort( this );
    baseURL.append( getRequestURI() );
    return baseURL;
  }

  /**
   * Returns the host from the parameter "http_server_port" for the header "host" if present.
   *
   * @param name the name of the specified HTTP request header
   *
   * @return the value of the specified HTTP request header
   */
  @Override
  public String getHeader( String name )
  {
    if( name.equalsIgnoreCase( "host" ) )
    {
      String httpServerPort = getParameter( "http_server_port" );
      if( httpServerPort != null )
      {
        int index = httpServerPort.indexOf( "://" );
        if( index > 0 )
        {
          // host part after the protocol
          return httpServerPort.substring( index + 3 );
        }
      }
    }
    return super.getHeader( name );
  }

  /**
   * @return true if the server URL, possibly provided by a proxy, uses https
   */
  @Override
  public boolean isSecure()
  {
    return getHttpServerPort( this ).toString().startsWith( "https:" );
  }

  @Override
  public HttpSession getSession()
  {
    if( session != null )
    {
      return session;
    }
    return super.getSession();
  }

  @Override
  public HttpSession getSession( boolean create )
  {
    if( session != null )
    {
      return session;
    }
    return super.getSession( create );
  }

  /**
   * Set the session for the ProxyHttpServletRequest.
   *
   * @param request the initial request object
   * @param session the new session
   */
  public static void setSession( ServletRequest request, HttpSession session )
  {
    while( request instanceof HttpServletRequestWrapper )
    {
      if( request instanceof ProxyHttpServletRequest )
      {
        ( (ProxyHttpServletRequest)request ).session = session;
      }
      request = ( (HttpServletRequestWrapper)request ).getRequest();
    }
  }

  /**
   * This method is for internal use only.
   *
   * @param req the request
   * @return if a proxy was used the context of the proxy
   * @see #getContextPath(HttpServletRequest)
   * @see #wrapRequestIfNeeded(HttpServletRequest)
   */
  public static String getProxyContext( @Nonnull HttpServletRequest req )
  {
    String proxyContext = req.getParameter( "application_context" );
    if( proxyContext == null )
    {
      proxyContext = req.getHeader( "X-Forwarded-Context" );
    }
    if( proxyContext == null )
    {
      proxyContext = req.getHeader( "X-Forwarded-Prefix" );
    }
    if( proxyContext != null )
    {
      if( proxyContext.endsWith( "/" ) )
      {
        proxyContext = proxyContext.substring( 0, proxyContext.length() - 1 );
      }
      if( proxyContext.length() > 0 && !proxyContext.startsWith( "/" ) )
      {
        proxyContext = "/" + proxyContext;
      }
    }
    return proxyContext;
  }

  /**
   * This method is for internal use only.
   *
   * @param req the request
   * @return the original application context or the one provided by a proxy
   */
  @Nullable
  public static String getContextPath( @Nonnull HttpServletRequest req )
  {
    String proxyContext = getProxyContext( req );
    if( proxyContext == null )
    {
      return req.getContextPath();
    }
    return proxyContext;
  }

  /**
   * This method is for internal use only.
   *
   * @param req the request
   * @return the protocol, host and port of the server, or the value provided by a proxy
   */
  @SuppressFBWarnings( value = "SERVLET_SERVER_NAME", justification = "Jetty already response with 'Bad Message 400 reason: No Host'" )
  public static StringBuffer getHttpServerPort( @Nonnull HttpServletRequest req )
  {
    String temp = null;
    try
    {
      temp = req.getParameter( "http_server_port" );
    }
    catch( Throwable tw )
    {
      // ignore
    }
    if( temp != null )
    {
      return new StringBuffer( temp );
    }
    return new ForwardedUrlBuilder().getHttpServerPort( req );
  }

  /**
   * Returns true if this is a proxy request. It checks only the headers X-Forwarded-Host and X-Forwarded-Server.
   *
   * @param request the request
   * @return true if this is a proxy request
   */
  public static boolean isProxyRequest( @Nonnull HttpServletRequest request )
  {
    return request.getHeader( "X-Forwarded-Host" ) != null || request.getHeader( "X-Forwarded-Server" ) != null;
  }

}
