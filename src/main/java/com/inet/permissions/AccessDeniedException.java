package com.inet.permissions;

import com.inet.error.BaseErrorCode;
import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;

/**
 * The current user may not do what was requested. The error code tells the HTTP status: 401 if a login is required,
 * 403 if the logged in user lacks the right.
 */
public class AccessDeniedException extends RuntimeException implements HasErrorCode
{
    private final int errorCode;

    /**
     * Create the exception with a message and an error code.
     *
     * @param message the message
     * @param errorCode the error code
     */
    public AccessDeniedException( String message, @Nonnull ErrorCode errorCode )
    {
        super( message );
        this.errorCode = errorCode.getErrorCodeNumber();
    }

    /**
     * Create the exception for a missing permission. The code is {@link BaseErrorCode#UserLoginRequired} when nobody is
     * logged in, else {@link BaseErrorCode#forbidden}.
     *
     * @param requiredPermission the permission that is required
     */
    public AccessDeniedException( @Nonnull Permission requiredPermission )
    {
        super( "Missing permission: " + requiredPermission.getKey() );
        ErrorCode code = UserManager.getInstance().getCurrentUserAccountID() == null ? BaseErrorCode.UserLoginRequired : BaseErrorCode.forbidden;
        this.errorCode = code.getErrorCodeNumber();
    }

    @Override
    public int getErrorCode()
    {
        return errorCode;
    }
}
