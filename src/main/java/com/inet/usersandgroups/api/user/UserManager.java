package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.config.ConfigurationManager;
import com.inet.field.FieldManager;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtension;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.search.veto.UserSearchIndexVetoPower;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.api.BaseUserManagerFactory;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager class to enable lookup of user account information.
 *
 * This class offers full access to the user accounts. The use of this class must be restricted to specific code parts.
 */
@InternalApi
public abstract class UserManager implements FieldManager<GUID>, AuthGroupMembersProvider
{

  /**
   * Holder class for the lazily created user manager instances.
   */
  private static class UserManagerHolder
  {
    /**
     * The normal user manager instance.
     */

    private static @Nonnull UserManager instance = null;

    /**
     * The static block must stay above the recoveryEnabledInstance field. Static initializers run
     * in textual order, and createInstance(true) may return the already created normal instance.
     * Swapping the order would leave the recovery instance null.
     */
    static
    {
      instance = createInstance( false );
    }

    /**
     * The recovery enabled user manager instance from {@link #getRecoveryEnabledInstance()}.
     */
    private static @Nonnull UserManager recoveryEnabledInstance = createInstance( true );

    /**
     * Creates an instance of the {@link UserManager} depending on the help center and recovery mode of the
     * configuration.
     * 
     * @param recoveryEnabled true if a recovery enabled instance should be created
     * @return the instance
     */
    @Nonnull
    private static UserManager createInstance( boolean recoveryEnabled )
    {
      // Help center mode uses the default manager for both getters, so both share one instance
      // without a factory or veto. Recovery mode pairs a default normal instance with a
      // factory-built recovery instance. Otherwise the factory builds one instance and both
      // getters return it.
      if( ConfigurationManager.isHelpCenterMode() )
      {
        return recoveryEnabled ? instance : createDefaultInstance();
      }
      else if( ConfigurationManager.isRecoveryMode() )
      {
        return recoveryEnabled ? createFactoryInstance( recoveryEnabled ) : createDefaultInstance();
      }
      else
      {
        return recoveryEnabled ? instance : createFactoryInstance( recoveryEnabled );
      }
    }

    @Nonnull
    private static UserManager createDefaultInstance()
    {
      // The default manager is never recovery enabled and gets no index veto.
      return new BaseUserManagerFactory().createManager( false, null );
    }

    @Nonnull
    private static UserManager createFactoryInstance( boolean recoveryEnabled )
    {
      // The factory is optional, and the default factory is used when none is registered.
      UserManagerFactory factory = ServerPluginManager.getInstance().getOptionalInstance( UserManagerFactory.class );
      if( factory == null )
      {
        // fall back to the default factory if no factory is registered
        factory = new BaseUserManagerFactory();
      }
      // The holder is initialized on its first access, so the veto passed here is the static
      // UserManager field as it is at that moment.
      return factory.createManager( recoveryEnabled, userSearchIndexVeto );
    }
  }

  /**
   * Already checked for factory
   */
  private static boolean factoryChecked;

  /**
   * The unique user account ID of the 'Privileged' builtin user.
   */
  public static final GUID PRIVILEGED_ACCOUNT_ID = GUID.valueOf( "privilegedxdp8fp4k2oym5pv" ); //$NON-NLS-1$

  /**
   * The unique user account ID of the 'Master' builtin user.
   */
  public static final GUID MASTER_ACCOUNT_ID = GUID.valueOf( "sys06h5v2a7d2o4ca4vgxwj2l" ); //$NON-NLS-1$

  /**
   * The unique user account ID of the 'Recovery' builtin user.
   */
  public static final GUID RECOVERY_ACCOUNT_ID = GUID.valueOf( "sys09vx03y1xv4fnvrp23ixzl" ); //$NON-NLS-1$

  /**
   * This holds the login of the current session. It is used after the thread scope and before the
   * all-threads account.
   */
  private static final SessionLocal<GUID> sessionAccountID = new SessionLocal<GUID>();

  /**
   * Account which overwrites default, can be {@link UserAccountScope#NULL_ACCOUNT_ID} to disable any session setting
   */
  private static final ThreadLocal<GUID> threadAccountID = new ThreadLocal<>();

  /**
   * This is shared by every thread and is used only when neither a thread nor a session account is
   * set. Null disables it.
   */
  private static GUID allThreadsAccountID = null;

  /**
   * The veto to reject indexing of {@link UserAccount}s.
   */
  private static SearchIndexVeto userSearchIndexVeto = new SearchIndexVeto( "User Account Search Index" );

  /**
   * Running this veto power's callback forces creation of both manager instances through the
   * holder.
   */
  private static UserSearchIndexVetoPower vetoPower = new UserSearchIndexVetoPower( userSearchIndexVeto, () -> {
    getInstance();
    getRecoveryEnabledInstance();
  } );

  /**
   * List of all {@link UserField} extensions.
   */
  private final static DynamicExtension<UserField> userFieldExtensions = new DynamicExtension<>( UserField.class );

  /**
   * Returns the veto power for indexing {@link UserAccount}s.
   *
   * @return Veto power for user account searches.
   */
  public static UserSearchIndexVetoPower getVetoPower()
  {
    return vetoPower;
  }

  /**
   * Loads the factory plugin once before the first access to the user manager instances.
   */
  private static void ensureFactoryChecked()
  {
    if( factoryChecked )
    {
      return;
    }
    // The returned factory is not used here. The lookup only makes sure the plugin registry has
    // been queried before the holder's static initializer runs createFactoryInstance.
    ServerPluginManager.getInstance().getOptionalInstance( UserManagerFactory.class );
    factoryChecked = true;
  }

  /**
   * Returns the user manager instance for the current system which is non-recovery enabled.
   *
   * @see #getRecoveryEnabledInstance()
   * @return Non-recovery user manager instance which is never <code>null</code>.
   */
  @Nonnull
  public static UserManager getInstance()
  {
    ensureFactoryChecked();
    // The first read of a holder field triggers the holder's class initialization. The JVM runs
    // that initialization once and makes other threads wait for it, so both instances are created
    // exactly once.
    return UserManagerHolder.instance;
  }

  /**
   * User manager instance that is recovery mode enabled.
   *
   * @return Recovery mode enabled user manager instance which is never <code>null</code>.
   */
  @Nonnull
  public static UserManager getRecoveryEnabledInstance()
  {
    ensureFactoryChecked();
    return UserManagerHolder.recoveryEnabledInstance;
  }

  /**
   * Creates a new {@link UserAccount} object.
   *
   * @param accountType type of user account
   * @param userData that shall be included with the new account.
   * @return UserAccount a new {@link UserAccount} object.
   */
  public abstract UserAccount createUserAccount( UserAccountType accountType, MutableUserData userData );

  /**
   * Creates a new {@link UserAccount} object with a login setting.
   *
   * @param accountType type of user account
   * @param userData that shall be included with the new account.
   * @param loginSetting setting to register that will be added after creation of the user.
   * @return UserAccount a new {@link UserAccount} object.
   * @throws RuntimeException if register of LoginSetting at creation time fails.
   * @see #updateLoginSettings(GUID, List, List)
   */
  public UserAccount createUserAccount( @Nonnull UserAccountType accountType, @Nonnull MutableUserData userData,
                                        @Nonnull LoginSettings loginSetting )
  {
    // The account is created first because login settings need its ID.
    UserAccount user = createUserAccount( accountType, userData );
    try
    {
      List<LoginSettings> settings = new ArrayList<>();
      settings.add( loginSetting );
      // Nothing is removed, and the conflict check is on through the three-argument overload.
      updateLoginSettings( user.getID(), settings, Collections.emptyList() );
    }
    catch( RuntimeException e )
    {
      try
      {
        // Deleting the just-created account means a failed login registration leaves no account
        // behind.
        deleteUserAccount( user.getID() );
      }
      catch( Exception e1 )
      {
        // Throwable.addSuppressed rejects the exception itself, so the same instance rethrown by
        // the delete is not attached.
        if( e != e1 )
        {
          // A failed delete is kept as a suppressed exception, and the original failure is still
          // the one rethrown.
          e.addSuppressed( e1 );
        }
      }
      throw e;
    }
    // The account is read again so the result includes the stored login setting rather than the
    // object returned before the update. It can be null if the account no longer exists.
    return getUserAccount( user.getID() );
  }

  /**
   * Updates the data of an existing user account.
   *
   * @param ID the user's ID
   * @param data the data to update
   */
  public abstract void updateUserData( GUID ID, MutableUserData data );

  /**
   * Updates a single field of an existing user account.
   *
   * @param ID the user's ID
   * @param field the field to update
   * @param updater the function to invoke on the field's value. The invocation must return the new value that should be
   *          set for the field.
   */
  public abstract <VALUE> void updateUserData( GUID ID, UserField<VALUE> field, Function<VALUE, VALUE> updater );

  /**
   * Updates the LoginSettings of an existing user account with conflict check.
   *
   * @param ID the user's ID
   * @param addSettings the setting about to add
   * @param removeSettings the setting about to remove
   */
  public void updateLoginSettings( GUID ID, List<LoginSettings> addSettings, List<LoginSettings> removeSettings )
  {
    updateLoginSettings( ID, addSettings, removeSettings, true );
  }

  /**
   * Updates the LoginSettings of an existing user account.
   *
   * @param ID the user's ID
   * @param addSettings the setting about to add
   * @param removeSettings the setting about to remove
   * @param checkConflict if <code>true</code> the LoginSettings to add will check for conflicts.
   */
  public abstract void updateLoginSettings( GUID ID, List<LoginSettings> addSettings, List<LoginSettings> removeSettings,
                                            boolean checkConflict );

  /**
   * Updates the permissions of an existing user account.
   *
   * @param ID the user's ID
   * @param addPermissions the permissions to add
   * @param removePermissions the permissions to remove
   */
  public abstract void updateUserPermissions( GUID ID, Set<Permission> addPermissions, Set<Permission> removePermissions );


  /**
   * Removes all property values of UserAccounts for the given custom Fields in the given parameter.
   *
   * @param markedAsDeleted the Fields for which the values should be removed
   */
  public abstract void deleteValuesOfRemovedCustomFields( List<UserField<?>> markedAsDeleted );

  /**
   * Deletes an existing user account.
   *
   * @param ID the account's unique ID
   */
  public abstract void deleteUserAccount( GUID ID );

  /**
   * Reactivates a deactivated user account
   *
   * @param ID the account's unique ID
   */
  public abstract void setUserAccountActive( GUID ID );

  /**
   * Reactivates a deactivated user account
   *
   * @param ID the account's unique ID
   * @see #setUserAccountActive(GUID)
   */
  public void activateUserAccount( GUID ID )
  {
    setUserAccountActive( ID );
  }

  /**
   * Deactivates this user account.
   *
   * @param ID the account's unique ID
   */
  public abstract void setUserAccountInactive( GUID ID );

  /**
   * Deactivates this user account.
   *
   * @param ID the account's unique ID
   * @see #setUserAccountInactive(GUID)
   */
  public void deactivateUserAccount( GUID ID )
  {
    setUserAccountInactive( ID );
  }

  /**
   * Returns an {@link InputStream} object in order to read the binary data associated with this user account.
   *
   * @param ID the user's ID
   * @param key associated with the binary data
   * @return InputStream reference to read binary data from.
   */
  public abstract InputStream getBinaryData( GUID ID, BinaryDataKey key );


  /**
   * Updates a binary data file for this user account.
   *
   * @param ID the user's ID
   * @param key associated with the binary data
   * @param binaryData binary data to store
   * @param binaryCount number of bytes in binary data stream
   */
  public abstract void storeBinaryData( GUID ID, BinaryDataKey key, InputStream binaryData, int binaryCount );

  /**
   * Removes binary data defined by key.
   *
   * @param ID the user's ID
   * @param key associated with the binary data
   */
  public abstract void deleteBinaryData( GUID ID, BinaryDataKey key );

  /**
   * Returns a {@link LoginProcessor} that is intended to be only used for non-session related requests (e.g. HTTP
   * requests).
   *
   * @param userID of the user to validate
   * @return LoginProcessor that can validate user permission
   */
  @Nonnull
  public LoginProcessor getNonSessionLoginProcessor( GUID userID )
  {
    // Null name and password mean only the user ID is passed on for validation.
    return getNonSessionLoginProcessor( userID, null, null );
  }

  /**
   * Returns a {@link LoginProcessor} that is intended to be only used for non-session related requests (e.g. HTTP
   * requests).
   *
   * @param userID of the user to validate
   * @param name of user to validate
   * @param password of user to validate
   * @return LoginProcessor that can validate user permission
   */
  @Nonnull
  public abstract LoginProcessor getNonSessionLoginProcessor( GUID userID, String name, String password );

  /**
   * Retrieves a {@link UserAccount} object from the underlying repository.
   *
   * @param ID of the user account
   * @return the user or <code>null</code> if the user with the given ID does not exist
   */
  @Nullable
  public abstract UserAccount getUserAccount( @Nonnull GUID ID );

  /**
   * Retrieves a {@link UserAccount} object from the underlying repository.
   *
   * @param ID ID of the user account
   * @param fromSessionCache is ignored
   * @return the user or <code>null</code> if the user with the given ID does not exist
   * @deprecated fromSessionCache is not used, use {@link #getUserAccount(GUID)} instead.
   */
  @Deprecated
  public UserAccount getUserAccount( GUID ID, boolean fromSessionCache )
  {
    // The flag is ignored, and the result is the same as the one-argument lookup.
    return getUserAccount( ID );
  }

  /**
   * Reads a list of user accounts for a list of user IDs.
   *
   * @param userIDs list of user IDs
   * @return list of user accounts for the user IDs
   */
  public abstract List<UserAccount> getUserAccounts( List<GUID> userIDs );

  /**
   * Returns an iterator over all {@link UserAccount#getID() account IDs}.
   *
   * @return iterator over the currently available {@link UserAccount#getID() UserAccount IDs}.
   */
  public Iterator<GUID> getIteratorOverUserAccountIDs()
  {
    // A null key means no binary data restriction, so all account IDs are iterated.
    return getIteratorOverUserAccountIDs( null );
  }

  /**
   * Returns an iterator over {@link UserAccount#getID() account IDs}, optionally restricted by the given binary data
   * key.
   *
   * @param key binary data key to restrict the result or <code>null</code> for all user accounts
   * @return iterator over the currently available {@link UserAccount#getID() UserAccount IDs}.
   */
  public abstract Iterator<GUID> getIteratorOverUserAccountIDs( BinaryDataKey key );

  /**
   * Returns an iterator over all binary data of the user by the key of the binary and an InputStream.
   *
   * @param ID of the user account
   * @return Iterator over all binaries of the given user.
   */
  public abstract Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator( GUID ID );

  /**
   * Adds a listener that will be notified about user account changes.
   *
   * @param listener to be added
   * @see #unregisterListener(UserEventListener)
   */
  public abstract void registerListener( UserEventListener listener );

  /**
   * Removes a listener that will be notified about user account changes.
   *
   * @param listener to be removed
   * @see #registerListener(UserEventListener)
   */
  public abstract void unregisterListener( UserEventListener listener );

  /**
   * Get all available {@link UserField UserFields}.
   *
   * @param <VALUE> valueType
   *
   * @return List of all available USER {@link UserField UserFields}
   */
  public static <VALUE> List<UserField<VALUE>> getAllFields()
  {
    // The cast through the raw List only changes the static type. The element type VALUE is not
    // checked, so the caller must use values that fit each field.
    return (List<UserField<VALUE>>) (List) userFieldExtensions.get();
  }

  public abstract <T> UserField<T> getField( String name );

  /**
   * Fulltext search for user accounts. Returns matching user's IDs as sorted list based on a fulltext query.
   *
   * @param searchText Text that should be found
   * @param mustExpressions List of additional expressions of the search
   * @param boostingExpressions List of boosting expressions of the search
   * @param maxResults Max number of expected results.
   * @param groupingOption Group information of the result, may be <code>null</code>.
   * @return SearchResult containing list of matching user's IDs.
   */
  public abstract SearchResult<GUID> search( String searchText, List<SearchExpression> mustExpressions,
                                             List<SearchExpression> boostingExpressions, int maxResults,
                                             @Nullable SearchID groupingOption );

  /**
   * Fulltext search for user accounts. Returns matching user's IDs as sorted list based on a fulltext query.
   *
   * @param searchText Text that should be found
   * @param mustExpressions List of additional expressions of the search
   * @param boostingExpressions List of boosting expressions of the search
   * @param maxResults Max number of expected results.
   * @param groupingOption Group information of the result, may be <code>null</code>.
   * @param tags tags that should be used for the search
   * @param tokenMatchers optional {@link TokenMatcher TokenMatchers} to check if a search would match a user account
   * @return SearchResult containing list of matching user's IDs.
   */
  public abstract SearchResult<GUID> search( String searchText, List<SearchExpression> mustExpressions,
                                             List<SearchExpression> boostingExpressions, int maxResults,
                                             @Nullable SearchID groupingOption, @Nonnull Set<SearchTag> tags,
                                             @Nullable List<TokenMatcher<GUID>> tokenMatchers );

  /**
   * Fulltext search for user accounts as user. Returns matching user's IDs as sorted list based on a fulltext query.
   *
   * @param searchText Text that should be found
   * @param additionalExpressions List of additional expressions of the search
   * @param boostingExpressions List of boosting expressions of the search
   * @param maxResults Max number of expected results.
   * @param groupingOption Group information of the result, may be <code>null</code>.
   * @return SearchResult containing list of matching user's IDs.
   */
  public abstract SearchResult<GUID> searchAsUser( String searchText, List<SearchExpression> additionalExpressions,
                                                   List<SearchExpression> boostingExpressions, int maxResults,
                                                   @Nullable SearchID groupingOption );

  /**
   * Search for user accounts as user.
   *
   * @param command Search command with search conditions.
   * @return SearchResult containing list of matching user's IDs.
   */
  public abstract SearchResult<GUID> searchAsUser( SearchCommand command );

  /**
   * Gets an active user account that matches the given property.
   *
   * @param key of the property
   * @param value of the property
   * @return an active account that has the given value as property or <code>null</code> if no user could be
   *         found
   */
  public abstract UserAccount findActiveUserAccount( String key, String value );

  /**
   * The search engine used to search for user accounts.
   *
   * @return the indexSearchEngine
   */
  @Override
  public abstract IndexSearchEngine<GUID> getSearchEngine();

  /**
   * Searches for {@link LoginSettings} that have conflicts with the given user account.
   *
   * @param guid of the {@link UserAccount}
   * @return the conflicting {@link LoginSettings}
   */
  public abstract List<LoginSettings> findConflictingLoginSettings( GUID guid );

  /**
   *
   * @return the number of indexed UserAccounts
   */
  public int getIndexCount()
  {
    return getSearchEngine().getIndexCountOfIDs();
  }

  /**
   *
   * @return the number of indexed active UserAccounts
   */
  public int getActiveIndexCount()
  {
    // This counts the indexed IDs whose "active" term equals the string form of true.
    return getSearchEngine()
      .simpleSearch( new SearchCommand( "active", SearchCondition.SearchTermOperator.Equals,
                                        SearchTagActive.valueAsString( true ) ) )
      .size();
  }

  /**
   * Sets the given account ID as the current logged in {@link UserAccount} of the session.<br>
   * To logout the current user, call this method with parameter <code>null</code>.
   *
   * @param accountID the current used {@link UserAccount#getID()}, may be <code>null</code>
   * @throws IllegalStateException if called inside of a {@link UserAccountScope} block
   * @see #getCurrentUserAccountID()
   * @see #getCurrentUserAccount()
   */
  public void setCurrentUserAccountID( @Nullable GUID accountID )
  {
    // Any thread account blocks a session login, including NULL_ACCOUNT_ID, because only null
    // counts as outside a scope.
    if( UserManager.threadAccountID.get() != null )
    {
      throw new IllegalStateException( "Login inside of an UserAcountScope block is forbidden." );
    }
    sessionAccountID.set( accountID );
  }

  /**
   * Replace the threadAccountID with given one.
   *
   * @param accountID the new thread account ID, may be <code>null</code>
   * @return old value
   */
  @Nullable
  GUID swapThreadAccountID( @Nullable GUID accountID )
  {
    // The previous value is returned so the caller can restore it when its scope ends.
    GUID oldAccountID = threadAccountID.get();
    threadAccountID.set( accountID );
    return oldAccountID;
  }

  /**
   * Returns the thread account ID, else the session account ID, else the account ID for all threads.
   * {@link UserAccountScope#NULL_ACCOUNT_ID} is returned as <code>null</code>.
   * 
   * @return the current {@link UserAccount#getID()} for the current thread. May return <code>null</code> if no user is
   *         logged in
   * @see #setCurrentUserAccountID(GUID)
   * @see #getCurrentUserAccount()
   */
  @Nullable
  public GUID getCurrentUserAccountID()
  {
    GUID accountID;
    // Lookup order is the thread scope, then the session, then the all-threads fallback. A
    // NULL_ACCOUNT_ID in the thread local is non-null, so it stops the fallback and is then
    // reported as null. A scope can use it to hide the session user.
    if( ( accountID = threadAccountID.get() ) == null && ( accountID = sessionAccountID.get() ) == null )
    {
      accountID = allThreadsAccountID;
    }
    // This is an identity comparison, so only the NULL_ACCOUNT_ID constant itself is mapped to
    // null.
    return accountID == UserAccountScope.NULL_ACCOUNT_ID ? null : accountID;
  }

  /**
   * Gets the current logged in user account ID of the given session, this may be <code>null</code> if no user was
   * logged in yet.
   * 
   * @param session to search the user for. Use <code>null</code> to query the current thread.
   * @return the account ID, this may be <code>null</code> if the session is not logged in.
   */
  @Nullable
  public GUID getCurrentUserAccountID( @Nullable BaseRunnableSession session )
  {
    // Unlike the no-argument variant, this one ignores the thread scope and lets the all-threads
    // ID override any session value.
    if( allThreadsAccountID != null )
    {
      // if allThreadsAccountID is present, we will always return this account id
      return allThreadsAccountID;
    }
    // With a session given, the value is read from that session instead of the calling thread's
    // session.
    if( session != null )
    {
      return session.getSessionValue( sessionAccountID );
    }
    return sessionAccountID.get();
  }

  /**
   * Set the current account id for the given session.
   * 
   * @param session to set the user for.
   * @param accountID the currently logged in user or <code>null</code>
   */
  public void setCurrentUserAccountID( BaseRunnableSession session, @Nullable GUID accountID )
  {
    // The session is dereferenced, so null is not allowed here. The thread-scope check of the
    // single-argument setter does not apply.
    session.setSessionValue( sessionAccountID, accountID );
  }

  /**
   * Gets the current logged in user account, this may be <code>null</code> if no user logged in yet.
   *
   * @return the account of the current logged in user, maybe <code>null</code>
   *
   * @see #setCurrentUserAccountID(GUID)
   * @see #getCurrentUserAccountID()
   */
  @Nullable
  public UserAccount getCurrentUserAccount()
  {
    GUID ID = getCurrentUserAccountID();
    if( ID != null )
    {
      // A missing account and an inactive account outside a thread scope both fall through to the
      // logout handling below.
      UserAccount currentUserAccount = getUserAccount( ID );
      // an inactive user account is only returned inside of a thread scope
      if( currentUserAccount != null )
      {
        if( currentUserAccount.isActive() )
        {
          return currentUserAccount;
        }
        else if( threadAccountID.get() != null )
        {
          return currentUserAccount;
        }
      }
      // The session is logged out only outside a thread scope. Inside a scope the session login
      // stays, and null is returned for a missing account. The setter call cannot throw here
      // because the thread account is known to be null.
      if( threadAccountID.get() == null )
      {
        setCurrentUserAccountID( null );
        LoginManager.userLoggedOut( null, null ); // trigger logout
      }
    }
    // Every instance, including a separate recovery-enabled one, turns a stale current user into
    // null after the logout.
    return null;
  }

  /**
   * Set the account id which will be returned by {@link #getCurrentUserAccountID()} if no thread or session account
   * id is set.
   * 
   * @param accountID the account id for all threads, may be <code>null</code>
   */
  public void setCurrentUserAccountIDForAllThreads( @Nullable GUID accountID )
  {
    UserManager.allThreadsAccountID = accountID;
  }

  /**
   * Deletes the complete user data. Not supported by default.
   *
   * @throws IOException if deleting the data fails
   */
  public void hardReset() throws IOException
  {
    // The default implementation throws UnsupportedOperationException, not IOException. Subclasses
    // that support a reset must override it.
    throw new UnsupportedOperationException();
  }

  /**
   * Gets the size of the data file
   * 
   * @param ID the ID of the user account
   * @return the size of the file
   */
  public abstract long getAccountFileSize( GUID ID );

  /**
   * Clears the user authentication group names from the user.
   *
   * @param ID the ID of the user in which the authentication group names should be cleared
   */
  public abstract void clearUserAuthGroupNames( GUID ID );

  /**
   * Gets the user account after all {@link UserSearchFilter}s checked that the current user can see its details.
   *
   * @param ID account ID of the user account to request
   * @return the user account. Null if user account could not be found
   */
  public UserAccount getUserAccountAsUser( GUID ID )
  {
    UserAccount userAccount = getUserAccount( ID );
    if( userAccount == null )
    {
      return null;
    }
    // checkCanSeeUserDetails returns nothing, so a filter can only reject by throwing. The
    // exception reaches the caller, and the account is returned only if every filter passes.
    DynamicExtensionManager.getInstance().get( UserSearchFilter.class ).forEach( ( filter ) -> {
      filter.checkCanSeeUserDetails( userAccount );
    } );
    return userAccount;
  }

}
