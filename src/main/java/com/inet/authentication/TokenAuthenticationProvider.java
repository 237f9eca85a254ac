package com.inet.authentication;

/**
 * This provider authenticates tokens.
 * 
 */
public interface TokenAuthenticationProvider extends AuthenticationProvider
{
}
