package com.inet.authentication.base;

import com.inet.classloader.I18nMessages;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The access of the login to the user accounts: it creates the account of a new login.
 */
public class LoginApiAccessor
{
    /**
     * The messages of the login.
     */
    public static final I18nMessages I18N = new I18nMessages( "com.inet.authentication.i18n.Authentication", LoginApiAccessor.class );

    private static final LoginApiAccessor INSTANCE = new LoginApiAccessor();

    private LoginApiAccessor()
    {
        // single instance
    }

    /**
     * Get the accessor.
     *
     * @return the instance
     */
    @Nonnull
    public static LoginApiAccessor getInstance()
    {
        return INSTANCE;
    }

    /**
     * Whether a login adds an account for a login that already has one. Nothing in the program starts such a sign
     * up, so every login uses the account it already has.
     *
     * @return false
     */
    public boolean isAddSignUpMode()
    {
        return false;
    }

    /**
     * Create the account of a new login.
     *
     * @param type the type of the account
     * @param settings the login of the account
     * @param data the field values of the account
     * @return the new account, null if it is gone again
     */
    @Nullable
    public UserAccount createUserAccount( @Nonnull UserAccountType type, @Nonnull LoginSettings settings, @Nonnull MutableUserData data )
    {
        return UserManager.getInstance().createUserAccount( type, data, settings );
    }
}
