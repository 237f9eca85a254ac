package com.inet.authentication;

/**
 * This provider will authenticated a user using any system or environment based definition (Single Sign In methods).
 * 
 */
public interface SystemAuthenticationProvider extends AuthenticationProvider
{
}
