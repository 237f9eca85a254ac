package com.inet.usersandgroups.api.user;

import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;
import com.inet.lib.util.Scope;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs code of the current thread as another user account. The account is set when the scope is created and the
 * previous one is restored on {@link #close()}:
 *
 * <pre>
 * try( UserAccountScope scope = UserAccountScope.create( accountID ) )
 * {
 *     ...
 * }
 * </pre>
 */
public class UserAccountScope implements Scope
{
    /**
     * The account ID of a scope without a user: inside it no session user is current.
     */
    public static final GUID NULL_ACCOUNT_ID = GUID.valueOf( "nullaccount00000000000000" ); //$NON-NLS-1$

    @Nullable
    private final GUID       previousAccountID;

    private boolean          closed;

    private UserAccountScope( @Nonnull GUID accountID )
    {
        previousAccountID = UserManager.getInstance().swapThreadAccountID( accountID );
    }

    /**
     * Run the current thread as the given account until the scope is closed.
     *
     * @param accountID the account or null to run without a user
     * @return the scope to close
     */
    @Nonnull
    public static UserAccountScope create( @Nullable GUID accountID )
    {
        return new UserAccountScope( accountID == null ? NULL_ACCOUNT_ID : accountID );
    }

    /**
     * Restore the account of the thread from before the scope. A second call does nothing.
     */
    @Override
    public void close()
    {
        if( !closed )
        {
            closed = true;
            UserManager.getInstance().swapThreadAccountID( previousAccountID );
        }
    }

    /**
     * The login of the privileged built-in account. It signs in without a check and never creates an account.
     */
    public static class PrivilegedLoginProcessor extends LoginProcessor
    {
        /**
         * Create the login of the privileged account.
         */
        public PrivilegedLoginProcessor()
        {
            super( null );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public String getLoginSource()
        {
            return "privileged"; //$NON-NLS-1$
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLoginID()
        {
            return UserManager.PRIVILEGED_ACCOUNT_ID.toString();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected UserAccount getOrCreateUserAccount( @Nonnull String loginID )
        {
            return UserManager.getInstance().getUserAccount( UserManager.PRIVILEGED_ACCOUNT_ID );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean supportsRoles()
        {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isWebUserInRole( String roleName )
        {
            return false;
        }
    }
}
