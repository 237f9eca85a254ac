package com.inet.authentication;

import com.inet.authentication.base.LoginApiAccessor;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.logging.SecurityEventLog;
import com.inet.plugin.DynamicExtension;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.SessionLocal;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the right class to create a new user account for the current authentication.
 * <p>
 * Usage:<br>
 * Just call getUserAccountID() ..
 * </p>
 */
public abstract class LoginProcessor
{
    /**
     * Read on each call of isCreateUserAccountSupported, so configuration changes take effect at
     * the next login.
     */
    private final static ConfigValue<Boolean> allowNewUserConfig = new ConfigValue<>( ConfigKey.AUTHENTICATION_ALLOW_NEW_USER );

    /**
     * When set, this overrides the session value in getCurrent for every thread.
     */
    private static LoginProcessor currentGlobal;

    private static final SessionLocal<LoginProcessor> sessionCurrent = new SessionLocal<>();

    /**
     * The registered listeners are fetched again on each successful login.
     */
    private static final DynamicExtension<LoginListener> loginListeners = new DynamicExtension<>( LoginListener.class );

    /**
     * The source that is used for users of the standard server authentication.
     */
    public static final String SYSTEM_LOGIN_SOURCE = "system";

    /**
     * The source that is used for the users of the master login
     */
    public static final String MASTER_LOGIN_SOURCE = "master";

    /**
     * The constant and unique id for the master login account
     */
    public static final String MASTER_LOGIN_ID = "Master";

    /**
     * Marker for hiding the master login.
     */
    public static final String MASTER_LOGIN_HIDDEN = "master.hidden";

    /**
     * The source that is used for the users of the guest login
     */
    public static final String GUEST_LOGIN_SOURCE = "guest";

    /**
     * The source for the user with only temporary rights.
     */
    public static final String TEMP_LOGIN_SOURCE = "temp";

    /**
     * The summarized state of the current user id.
     */
    private enum CreationState
    {
        NewUser, CreationBlocked
    };

    private final AuthenticationDescription description;

    private GUID userAccountId;

    private CreationState creationState;

    /**
     * The logger that should be used by each {@link LoginProcessor}.
     */
    @Nonnull
    public final static Logger LOGGER = LogManager.getLogger( "Authentication" );

    /**
     * Create a new instance of this login processor with the given description
     * 
     * @param description the description of the authentication
     */
    protected LoginProcessor( AuthenticationDescription description )
    {
        this.description = description;
        // Processors of the non-session and privileged kinds are left out of this debug output.
        if( LOGGER.isDebug() && !( this instanceof BaseUserManager.NonSessionLoginProcessor ) && !( this instanceof UserAccountScope.PrivilegedLoginProcessor ) )
        {
            LOGGER.debug( "Create LoginProcessor: " + this.getClass().getName() );
        }
    }

    /**
     * @return the AuthenticationDescription that was used to create this LoginProcessor. This may be null.
     */
    public @Nullable AuthenticationDescription getAuthenticationDescription()
    {
        return description;
    }

    /**
     * get the user account internal id.
     * 
     * @return the id of the user account with the user signs in or null if not resolved yet
     */
    public @Nullable GUID getUserAccountID()
    {
        return userAccountId;
    }

    /**
     * Resolve the user if not already done.
     * 
     * @param validateUser a check whether the user may sign in; null accepts every user
     * @return the id of the user account with the user signs in or null
     */
    @Nullable
    GUID resolveUserAccountId( Predicate<@Nonnull UserAccount> validateUser )
    {
        // Once resolved, the id is cached. Later calls return it without validating again or
        // informing listeners. A null result is not cached, so the next call tries again.
        if( userAccountId == null )
        {
            String loginID = getLoginID();
            // A null or empty login ID resolves to null without any lookup.
            if( !StringFunctions.isEmpty( loginID ) )
            {
                UserAccount userAccount = getOrCreateUserAccount( loginID );

                if( userAccount != null )
                {
                    final GUID userAccountId = userAccount.getID();
                    LoginApiAccessor loginApi = LoginApiAccessor.getInstance();
                    if( loginApi.isAddSignUpMode() )
                    {
                        // In add sign up mode validateUser is not applied and no listener is
                        // called.
                        LoginProcessor.this.userAccountId = userAccountId; // the login listeners are not informed in add sign up mode
                    }
                    else
                    {
                        // The id is set before the listeners run, so getUserAccountID already
                        // returns it inside userLoggedIn.
                        if( validateUser == null || validateUser.test( userAccount ) )
                        {
                            LoginProcessor.this.userAccountId = userAccountId;
                            for( LoginListener loginListener : loginListeners.get() )
                            {
                                // A failing listener is only logged; the remaining listeners still
                                // run and the login is not aborted.
                                try
                                {
                                    loginListener.userLoggedIn( userAccount, this );
                                }
                                catch( Exception ex )
                                {
                                    LOGGER.error( ex );
                                }
                            }
                        }
                    }
                }
            }
        }
        return userAccountId;
    }

    /**
     * Get the user for the given ID. If the user not already exists, then the user is created if this is allowed.
     * Otherwise null is returned.
     * 
     * @param loginID the loginID to use
     * @return the user account or null
     */
    protected @Nullable UserAccount getOrCreateUserAccount( @Nonnull String loginID )
    {
        @SuppressWarnings("resource")
        final LoginApiAccessor loginApi = LoginApiAccessor.getInstance();
        boolean isAddSignUp = loginApi.isAddSignUpMode();
        // Add sign up mode works on the recovery-enabled user manager.
        UserManager loginUm = isAddSignUp ? UserManager.getRecoveryEnabledInstance() : UserManager.getInstance();
        // One semaphore per lower-cased login ID serializes concurrent logins of the same ID, even
        // with differing case. Without it two parallel requests could both create an account.
        try (ThreadUtils.Semaphore sem = ThreadUtils.getSemaphore( loginID.toLowerCase() ))
        {
            synchronized( sem )
            {
                UserAccount userAccount = loginUm.findActiveUserAccount( getLoginSource(), loginID );
                // Linking a domain-qualified ID to an existing account happens only outside add
                // sign up mode.
                if( userAccount == null && !isAddSignUp )
                {
                    userAccount = linkLoginSettings( getLoginSource(), loginID, loginUm );
                }
                if( userAccount == null )
                {
                    if( isCreateUserAccountSupported() )
                    {
                        // Looks for any account that already holds these login settings, including
                        // one findActiveUserAccount did not return.
                        String searchToken = SearchTagLoginSettings.settingsAsToken( getLoginSource(), loginID );
                        SearchCommand sc = new SearchCommand( "loginsettings", SearchCondition.SearchTermOperator.Equals, searchToken );
                        List<? extends SearchResultEntry> entries = loginUm.getSearchEngine().search( sc ).getEntries();
                        final LoginSettings settings = createLoginSettings( loginID );
                        // creationState becomes NewUser only if the account was really created.
                        if( entries.size() == 0 )
                        {
                            userAccount = loginApi.createUserAccount( getUserAccountType(), settings, createNewUserData() );
                            if( userAccount != null )
                            {
                                // remember that the user account was just created
                                creationState = CreationState.NewUser;
                            }
                        }
                        else
                        {
                            // Only the first match is used.
                            final GUID userAccountId = (GUID)entries.get( 0 ).getId();
                            userAccount = loginUm.getUserAccount( userAccountId );
                            // A deactivated account ends the login with a security log entry and a
                            // client message, instead of returning null.
                            if( userAccount != null && !userAccount.isActive() )
                            {
                                SecurityEventLog.DeactivatedUser.log( loginID );
                                throw new ClientMessageException( LoginApiAccessor.I18N.getMsg( "user.deactivated", settings.getDisplayName() ) );
                            }
                            // The re-index runs asynchronously; the found account is returned
                            // without waiting for it.
                            loginUm.getSearchEngine().reIndexAsync(); // update the search index
                        }
                    }
                    else
                    {
                        LOGGER.debug( "The new authenticated user was not created because this is disabled in the configuration: " + loginID );
                        SecurityEventLog.CreationBlocked.log( loginID );
                        // Records the blocked state; the method then returns null.
                        creationState = CreationState.CreationBlocked;
                    }
                }
                else if( isAddSignUp ) // in add sign up mode the user account is created also for an existing login
                {
                    // An existing login gets one more account in add sign up mode. The existing
                    // account is returned, not the new one, and creationState stays unchanged.
                    LoginSettings settings = createLoginSettings( loginID );
                    loginApi.createUserAccount( getUserAccountType(), settings, createNewUserData() );
                }
                return userAccount;
            }
        }
    }

    /**
     * Creates LoginSettings object for login source and login ID.
     *
     * @param loginID login user name.
     * @return LoginSettings object.
     */
    public @Nonnull LoginSettings createLoginSettings( String loginID )
    {
        return new LoginSettings( getLoginSource(), loginID, null );
    }

    private UserAccount linkLoginSettings( String loginSource, String loginID, UserManager loginUm )
    {
        String nloginID = loginID.replace( '/', '\\' );
        // Only the system login source with a domain-qualified ID is linked.
        if( LoginProcessor.SYSTEM_LOGIN_SOURCE.equals( loginSource ) && nloginID.contains( "\\" ) )
        {
            String loginName = nloginID.substring( nloginID.indexOf( '\\' ) + 1 );
            UserAccount userAccount = loginUm.findActiveUserAccount( loginSource, loginName );
            if( userAccount != null )
            {
                // check if a account with domain name can be found
                {
                    boolean exists = userAccount.getLoginSettingsFor( loginSource ).stream().anyMatch( e -> e.getLoginID().matches( ".+[/\\\\]" + Pattern.quote( loginName ) ) );
                    if( exists )
                    {
                        return null;
                    }
                }
                LoginSettings newSetting = createLoginSettings( nloginID );
                // Adds the domain-qualified setting and removes none.
                loginUm.updateLoginSettings( userAccount.getID(), Arrays.asList( newSetting ), Collections.emptyList() );
                return userAccount;
            }
        }
        return null;
    }

    /**
     * Can be overwritten to check that for this LoginProcessor no user account can be created when the
     * "allowNewUserConfig" are disabled.
     * 
     * @return false if this LoginProcessor support "no new user can be created.
     */
    protected boolean isCreateUserAccountSupported()
    {
        // Creation is allowed if the configuration permits it; otherwise only in add sign up mode.
        if( allowNewUserConfig.get().booleanValue() )
        {
            return true;
        }
        return LoginApiAccessor.getInstance().isAddSignUpMode();
    }

    /**
     * Create uninitialized new User to add. This can be overwritten to adapt certain data
     * 
     * @return the new user data
     */
    protected @Nonnull MutableUserData createNewUserData()
    {
        return new MutableUserData();
    }

    /**
     * Get the originator (server name or url) of this LoginProcessor.
     * 
     * @return the client internal name.
     */
    @Nonnull
    public abstract String getLoginSource();

    /**
     * Get the login ID of this {@link LoginProcessor}.
     * 
     * @return the ID used to login depending of the login source of this login.
     */
    @Nullable
    public abstract String getLoginID();

    /**
     * Description the type of the new user that could be created from this login source.
     * 
     * @return the type that should be used on user creation.
     */
    @Nonnull
    public UserAccountType getUserAccountType()
    {
        return UserAccountType.Standard;
    }

    /**
     * Checks if this authentication supports role mappings to users.
     * 
     * @return true if {@link #isWebUserInRole(String)} support role checks or not.
     */
    public abstract boolean supportsRoles();

    /**
     * Query if this LoginProcessor has a certain role.
     *
     * @param roleName the name of the role
     * @return true, if this user is in this role
     */
    public abstract boolean isWebUserInRole( String roleName );

    /**
     * Check if this is the request for a new user. If this is true the user account id is just created.
     * 
     * @return true is the user account is created for this login request or false if it was queried from the database
     */
    public boolean isNewUser()
    {
        return creationState == CreationState.NewUser;
    }

    /**
     * If creation of a new user was blocked by server configuration
     * 
     * @return true if creation of a new user was blocked by server configuration
     */
    public boolean isCreationBlocked()
    {
        return creationState == CreationState.CreationBlocked;
    }

    /**
     * Get this instance as the given type or null.
     * 
     * @param clazz the class type to get from the API as the result
     * @param <T> the generic type of the value to return
     * @return null if this instance is not instance of the clazz
     */
    public <T> T unwrap( Class<T> clazz )
    {
        // Returns this if its class is clazz or a subtype of it.
        if( clazz.isAssignableFrom( getClass() ) )
        {
            return (T)this;
        }
        return null;
    }

    /**
     * Set the {@link LoginProcessor} that returns the current user.
     * 
     * @param login the new login for all Threads of the current JVM. This is not a good Idea in a multi sessions
     *            environment, because all other sessions are using this login. (Be sure to set it to null after usage)
     * @see #setCurrent(LoginProcessor) If possible this should be used to prevent session interaction.
     */
    public static void setCurrentForAllThreads( LoginProcessor login )
    {
        LoginProcessor.currentGlobal = login;
        // Resolves the user at once, without validation, so login listeners run unless add sign up
        // mode is on. Passing null clears the user id for all threads.
        GUID userAccountID = LoginProcessor.currentGlobal == null ? null : LoginProcessor.currentGlobal.resolveUserAccountId( null );
        UserManager.getInstance().setCurrentUserAccountIDForAllThreads( userAccountID );
    }

    /**
     * Set the session {@link LoginProcessor} that returns the current user.
     * <p>
     * Be sure that the {@link #destroyCurrent()} is called at the end of the thread.
     * </p>
     * 
     * @param login the new login for all Threads of the current Session.
     * @see #setCurrent(BaseRunnableSession, LoginProcessor)
     */
    static public void setCurrent( LoginProcessor login )
    {
        sessionCurrent.set( login );
    }

    /**
     * Set the {@link LoginProcessor} that returns the current user in the given session.
     * <p>
     * Be sure that the {@link #destroyCurrent()} is called if the session is sleep.
     * </p>
     * 
     * @param session the session to handle
     * @param login the new login for the session.
     */
    static public void setCurrent( @Nonnull BaseRunnableSession session, LoginProcessor login )
    {
        session.setSessionValue( sessionCurrent, login );
    }

    /**
     * Unregister the login Processor for the current thread.
     * 
     * @see #setCurrent(BaseRunnableSession, LoginProcessor)
     */
    static public void destroyCurrent()
    {
        // Removes only the current thread from the session value.
        sessionCurrent.removeThreadFromSession();
    }

    /**
     * Get the instance of the {@link LoginProcessor} that is registered for all threads or for this session.
     * 
     * @return the current user.
     * @see #setCurrentForAllThreads(LoginProcessor)
     * @see #setCurrent(LoginProcessor)
     */
    public static @Nullable LoginProcessor getCurrent()
    {
        // A global processor always takes precedence over the session one.
        if( currentGlobal != null )
        {
            return currentGlobal;
        }
        return sessionCurrent.get();
    }

    /**
     * Checks if given LoginSettings represents the same account, regardless of other account properties (e.g., roles)
     *
     * @param loginID the login ID.
     * @param passwordChars password, can be null.
     * @param login LoginSettings to check
     * @return true if given LoginSettings has same identification as current login object.
     */
    public boolean isSameAccount( @Nonnull String loginID, @Nullable char[] passwordChars, LoginSettings login )
    {
        // The password is ignored here. The source must match exactly and the login ID is compared
        // ignoring case. A null ID in the settings never matches.
        return Objects.equals( getLoginSource(), login.getLoginSource() ) && loginID.equalsIgnoreCase( login.getLoginID() );
    }

}
