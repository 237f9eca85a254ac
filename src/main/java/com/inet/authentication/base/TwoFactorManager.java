package com.inet.authentication.base;

import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The second factor of a login. A plugin registers at most one; without one a login needs no second factor.
 */
public interface TwoFactorManager
{
    /**
     * Check the second factor of a user whose first factor was right.
     *
     * @param userAccount the account that logs in
     * @param request the request of the login, null outside of a request
     * @param response the response of the login, null if none can be sent; the check may ask the client through it
     * @return true if the login may go on
     */
    boolean check( @Nonnull UserAccount userAccount, @Nullable HttpServletRequest request, @Nullable HttpServletResponse response );
}
