package com.inet.http;

import jakarta.servlet.http.HttpServletRequest;

import javax.annotation.Nonnull;

/**
 * Interface to provide a dynamic root servlet. With this interface it is possible to use a different root servlet for
 * each request.
 */
public interface RootServletProvider
{
    /**
     * negative match constant.
     */
    @Nonnull
    RootServletPriorityMatch NO_MATCH = new RootServletPriorityMatch( -1, null );

    /**
     * @param requestURI the normalized Sub URI
     * @param servletRequest the HttpServletRequest that is provided
     * @return the servlet if matches or {@link #NO_MATCH}
     */
    @Nonnull
    RootServletPriorityMatch getRootServletMatch( @Nonnull String requestURI, @Nonnull HttpServletRequest servletRequest );
}
