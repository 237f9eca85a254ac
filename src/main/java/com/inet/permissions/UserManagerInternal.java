package com.inet.permissions;

import com.inet.authentication.ActiveAuthenticationProvider;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.MasterLoginData;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.authentication.base.BasicAuthenticationProvider;
import com.inet.authentication.base.BasicLoginProcessor;
import com.inet.authentication.base.LoginApiAccessor;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The login with user name and password, in a form or with Basic authentication. The user name
 * {@link LoginProcessor#MASTER_LOGIN_ID} with the master password logs in as the master account; every other login
 * needs an account with a {@link LoginProcessor#SYSTEM_LOGIN_SOURCE} login of this name and password.
 */
public class UserManagerInternal extends BasicAuthenticationProvider implements SystemAuthenticationProvider, ActiveAuthenticationProvider
{
    /**
     * The name of this provider and of its description.
     */
    public static final String NAME = "userandpassword";

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String name()
    {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 100;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public LoginProcessor create( @Nonnull AuthenticationDescription description )
    {
        return new PasswordLoginProcessor( description );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getDisplayName( @Nullable Map<String, String> settings )
    {
        return LoginApiAccessor.I18N.getMsg( "usermanagerinternal.displayname" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public AuthenticationDescription getAuthenticationDescription( @Nonnull Map<String, String> settings, boolean activeOnly, boolean log )
    {
        // the form login and also Basic authentication
        return new AuthenticationDescription( this, settings, name(), AuthenticationDescription.BasicSupport.Also );
    }

    /**
     * Checks a user name and password and keeps the login ID only if they are right.
     */
    private static class PasswordLoginProcessor extends BasicLoginProcessor
    {
        private String  loginID;

        private boolean master;

        PasswordLoginProcessor( AuthenticationDescription description )
        {
            super( description );
        }

        @Override
        protected boolean transferClientLoginData( @Nonnull String user, @Nonnull String password, @Nonnull HttpServletRequest httpRequest,
                                                   @Nonnull HttpServletResponse httpResponse )
        {
            if( LoginProcessor.MASTER_LOGIN_ID.equalsIgnoreCase( user ) && MasterLoginData.getLoginData().isCorrectPassword( password ) )
            {
                master = true;
                loginID = LoginProcessor.MASTER_LOGIN_ID;
                return false;
            }
            UserAccount account = UserManager.getInstance().findActiveUserAccount( LoginProcessor.SYSTEM_LOGIN_SOURCE, user );
            LoginSettings settings = account == null ? null : account.getLoginSettingsWithPassword( LoginProcessor.SYSTEM_LOGIN_SOURCE, user, password );
            if( settings != null )
            {
                loginID = settings.getLoginID();
                return false;
            }
            LOGGER.debug( "Wrong user name or password: " + user );
            return true;
        }

        @Override
        public boolean supportsFormLogin()
        {
            return true;
        }

        /**
         * Takes the parameters "username" and "password" of the form.
         *
         * @return true if the form sent both, whether they are right or not
         */
        @Override
        public boolean transferFormLoginData( HttpServletRequest request, HttpServletResponse response )
        {
            String user = request.getParameter( "username" );
            String password = request.getParameter( "password" );
            if( user == null || password == null )
            {
                return false;
            }
            if( loginID == null )
            {
                transferClientLoginData( user, password, request, response );
            }
            return true;
        }

        @Override
        @Nonnull
        public String getLoginSource()
        {
            return master ? LoginProcessor.MASTER_LOGIN_SOURCE : LoginProcessor.SYSTEM_LOGIN_SOURCE;
        }

        @Override
        @Nullable
        public String getLoginID()
        {
            return loginID;
        }

        @Override
        @Nonnull
        public UserAccountType getUserAccountType()
        {
            return master ? UserAccountType.Administrator : UserAccountType.Standard;
        }

        /**
         * A password belongs to an account that exists, so this login creates none.
         */
        @Override
        protected boolean isCreateUserAccountSupported()
        {
            return false;
        }

        @Override
        public boolean supportsRoles()
        {
            return false;
        }

        @Override
        public boolean isWebUserInRole( String roleName )
        {
            return false;
        }
    }
}
