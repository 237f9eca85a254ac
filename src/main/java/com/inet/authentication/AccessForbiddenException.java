package com.inet.authentication;

import com.inet.error.BaseErrorCode;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;

import javax.annotation.Nonnull;

/**
 * Exception to indicate that a user is indeed authenticated, but not allowed to access the requested resource.
 *
 */
public class AccessForbiddenException extends AccessDeniedException
{

    /**
     * New access forbidden exception with the default message.
     */
    public AccessForbiddenException()
    {
        // Message text and error code both come from BaseErrorCode.forbidden, so they always
        // match.
        super( BaseErrorCode.forbidden.getMsg(), BaseErrorCode.forbidden );
    }

    /**
     * New access forbidden exception with a custom message.
     * 
     * @param message the error message
     */
    public AccessForbiddenException( String message )
    {
        super( message, BaseErrorCode.forbidden );
    }

    /**
     * @param requiredPermission {@inheritDoc}
     */
    public AccessForbiddenException( @Nonnull Permission requiredPermission )
    {
        // Delegates to the permission-based superclass constructor; no forbidden error code is
        // passed here.
        super( requiredPermission );
    }
}
