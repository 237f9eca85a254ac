package com.inet.authentication;

import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Any {@link LoginListener} registered as extension is informed if a user signs in or signs out from the system.
 */
public interface LoginListener
{

    /**
     * Any registered {@link LoginListener} is informed if the user signs in.
     * 
     * @param userAccount the current user DB user account
     * @param loginProcessor the login processor which was used to acquire the user
     */
    public void userLoggedIn( @Nonnull UserAccount userAccount, @Nonnull LoginProcessor loginProcessor );

    /**
     * This is called on a failed login try.
     * 
     * @param loginID the login the user tried to login with. Can be null
     * @param request the failed request
     * @param response the response
     */
    public default void userLoginFailed( @Nullable String loginID, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response )
    {
    }

    /**
     * This is called if the user logs out.
     * 
     * @param userAccount the current user DB user account
     */
    public default void userLoggedOut( @Nonnull UserAccount userAccount )
    {

    }
}
