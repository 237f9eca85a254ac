package com.inet.authentication;

import com.inet.usersandgroups.api.user.UserAccountType;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Processes the login events that a servlet receives.
 *
 */
public abstract class RemoteLoginProcessor extends LoginProcessor
{
    /**
     * {@inheritDoc}
     */
    protected RemoteLoginProcessor( AuthenticationDescription description )
    {
        super( description );
    }

    /**
     * Sends code to the user, that transmits user details.
     * 
     * @param request the current servlet request
     * @param response the current servlet respone
     */
    public abstract void requestLoginData( HttpServletRequest request, HttpServletResponse response );

    /**
     * Gets the user details from the request variables and stores them.
     *
     * @param request the request
     * @param response the response
     * @return true, if all necessary values are available
     */
    public abstract boolean transferClientLoginData( HttpServletRequest request, HttpServletResponse response );

    /**
     * Transfers client login data sent by the formlogin.html to this instance.
     *
     * @param request the request
     * @param response the response
     * @return true if the login could be processed.
     */
    public boolean transferFormLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        // Subclasses that return true from supportsFormLogin must override this. FormLoginServlet
        // calls it only after that check.
        throw new IllegalStateException( "Formular authentication is not supported from this instance." );
    }

    /**
     * Formular authentication is supported.
     *
     * @return true, if formular authentication is supported.
     * @see #transferFormLoginData(HttpServletRequest, HttpServletResponse)
     */
    public boolean supportsFormLogin()
    {
        return false;
    }

    /**
     * @return true, if the login-data the user entered are of a user that is a administrator. false is retured in case
     *         the user that authenticate them-self is not a administrator or the password is wrong.
     */
    public boolean isMasterPassword()
    {
        // Any other account type, including null, yields false.
        return getUserAccountType() == UserAccountType.Administrator;
    }
}
