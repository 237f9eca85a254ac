package com.inet.authentication.base;

import com.inet.authentication.LoginProcessor;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;

import javax.annotation.Nonnull;

/**
 * A login processor that keeps a reference to a HttpServletRequest and takes the login name from its user principal.
 */
public class ServletLoginProcessor extends LoginProcessor
{
    /**
     * Replaced on every updateRequest, so role checks use the latest request.
     */
    private HttpServletRequest request;

    private String loginName;

    /**
     * Create a new instance of the ServletLoginProcessor.
     *
     * @param request the request from the client.
     */
    @SuppressWarnings( "WeakerAccess" )
    public ServletLoginProcessor( HttpServletRequest request )
    {
        // No authentication description; the name comes from the container's principal.
        super( null );
        updateRequest( request );
    }

    void updateRequest( HttpServletRequest request )
    {
        this.request = request;
        // The login name is taken only once. Later requests cannot change it, even with a
        // different principal.
        if( this.loginName == null )
        {
            Principal userPrincipal = request.getUserPrincipal();
            if( userPrincipal != null )
            {
                this.loginName = userPrincipal.getName();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getLoginSource()
    {
        return "system";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLoginID()
    {
        return loginName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsRoles()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWebUserInRole( String role )
    {
        // Delegates to the container; throws if the request is null.
        return request.isUserInRole( role );
    }

}
