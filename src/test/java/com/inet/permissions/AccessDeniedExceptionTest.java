package com.inet.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.inet.error.BaseErrorCode;
import com.inet.error.ErrorCodeHelper;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

public class AccessDeniedExceptionTest
{
    /**
     * A missing permission asks for a login (401) when nobody is logged in and is forbidden (403) for a logged in
     * user; an explicit code is kept.
     */
    @Test
    public void codeFollowsLogin()
    {
        assertEquals( 401, ErrorCodeHelper.getHttpStatusCode( new AccessDeniedException( Permission.CONFIGURATION ) ) );
        UserManager.getInstance().setCurrentUserAccountIDForAllThreads( new GUID() );
        try
        {
            assertEquals( 403, ErrorCodeHelper.getHttpStatusCode( new AccessDeniedException( Permission.CONFIGURATION ) ) );
        }
        finally
        {
            UserManager.getInstance().setCurrentUserAccountIDForAllThreads( null );
        }
        assertEquals( 403, ErrorCodeHelper.getHttpStatusCode( new AccessDeniedException( "no", BaseErrorCode.forbidden ) ) );
    }
}
