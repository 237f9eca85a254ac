/*
 * Manages user accounts by loading them from a file-system persistence into a search index, which
 * then serves all lookups and searches of stored accounts. Each change is written to the
 * persistence first, then put into the index, and only then logged and sent to the registered
 * listeners. Most changing methods fetch the account through getStoredAccount, build a replacement
 * with copy that changes one aspect, and hand the old and new account to update. The master and
 * privileged accounts live only in an in-memory map, so lookups find them but getStoredAccount
 * rejects them. Changes are serialized on this object, and init must run first so that the index
 * holds the stored accounts. As a login listener the manager records each account's last access
 * time and tells the logged-in token matchers about logins and logouts.
 */
package com.inet.usersandgroups.api.user;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.persistence.FileSystemUserPersistence;
import com.inet.usersandgroups.api.user.search.UserSearchEngine;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The user manager over a {@link FileSystemUserPersistence}. It holds all accounts in memory, writes every change
 * through the persistence, keeps the user search index current and tells its listeners. Besides the stored accounts
 * it knows the built-in master and privileged accounts, which hold every permission and can not be changed.
 */
public class BaseUserManager extends UserManager implements LoginListener
{
    /**
     * Durable store of the accounts; each change is applied here before the index is updated.
     */
    @Nonnull
    private final FileSystemUserPersistence       persistence;

    /**
     * Index and lookup of the stored accounts; getStoredAccount, the ID iterator and
     * getAuthGroupMembers read accounts from here, not from the persistence.
     */
    @Nonnull
    private final UserSearchEngine                searchEngine;

    /**
     * Copy-on-write, so a listener may register or unregister while a notification loop runs over
     * the list, without a ConcurrentModificationException.
     */
    private final List<UserEventListener>         listeners      = new CopyOnWriteArrayList<>();

    /**
     * The two built-in accounts by ID; they are never saved to the persistence or put into the
     * index by this class.
     */
    private final Map<GUID, UserAccount>          builtinAccounts;

    /**
     * Gates logEvent and the debug lines for field changes in updateUserData.
     */
    private boolean                               loggingEvents  = true;

    /**
     * Create the manager. Call {@link #init()} before use.
     *
     * @param persistence the persistence of the accounts
     * @param searchEngine the search engine over the accounts
     */
    public BaseUserManager( @Nonnull FileSystemUserPersistence persistence, @Nonnull UserSearchEngine searchEngine )
    {
        this.persistence = persistence;
        this.searchEngine = searchEngine;
        // The privileged account differs from the master account only by its display name and by
        // having no logins, so findActiveUserAccount can never return it.
        MutableUserData privileged = new MutableUserData();
        privileged.put( UsersAndGroups.FIELD_DISPLAYNAME, "Privileged" ); //$NON-NLS-1$
        // Both built-in accounts are active administrators with last access 0 and no stored
        // permissions or auth group names. The master account has one master login whose third
        // argument is null, like the probe login built in findActiveUserAccount.
        builtinAccounts = Map.of( MASTER_ACCOUNT_ID,
                                  new UserAccount( MASTER_ACCOUNT_ID, UserAccountType.Administrator, true, 0,
                                                   Collections.singletonList( new LoginSettings( LoginProcessor.MASTER_LOGIN_SOURCE, LoginProcessor.MASTER_LOGIN_ID, null ) ),
                                                   Collections.emptySet(), Collections.emptySet(), new MutableUserData() ),
                                  PRIVILEGED_ACCOUNT_ID,
                                  new UserAccount( PRIVILEGED_ACCOUNT_ID, UserAccountType.Administrator, true, 0, Collections.emptyList(),
                                                   Collections.emptySet(), Collections.emptySet(), privileged ) );
    }

    /**
     * Load the stored accounts and start the search engine over them.
     */
    public void init()
    {
        List<UserAccount> accounts = new ArrayList<>();
        // IDs for which load returns null are skipped instead of stopping the start.
        for( Iterator<GUID> ids = persistence.getIDs(); ids.hasNext(); )
        {
            UserAccount account = persistence.load( ids.next() );
            if( account != null )
            {
                accounts.add( account );
            }
        }
        // The index is filled in one call; before that, getStoredAccount throws for every ID and
        // searches find no accounts.
        searchEngine.load( accounts );
    }

    /**
     * Stop writing the changes of the accounts to the log, e.g. in recovery mode.
     */
    public void disableLoggingEvents()
    {
        // Nothing in this class turns logging back on.
        loggingEvents = false;
    }

    /**
     * Write a change of an account to the log.
     *
     * @param message the change
     * @param account the changed account
     */
    private void logEvent( @Nonnull String message, @Nonnull UserAccount account )
    {
        if( loggingEvents )
        {
            UsersAndGroups.LOGGER.info( message + ": " + account );
        }
    }

    /**
     * Get a stored account.
     *
     * @param ID the ID
     * @return the account
     * @throws IllegalArgumentException if no account is stored with the ID, e.g. for the built-in accounts
     */
    @Nonnull
    private UserAccount getStoredAccount( GUID ID )
    {
        // A null ID counts as unknown instead of being passed to the engine. Only the index is
        // consulted, so the built-in accounts make this throw.
        UserAccount account = ID == null ? null : searchEngine.getAccount( ID );
        if( account == null )
        {
            throw new IllegalArgumentException( "Unknown user account: " + ID );
        }
        return account;
    }

    /**
     * Write a changed account, update the index and tell the listeners.
     *
     * @param oldAccount the account before the change
     * @param newAccount the account after the change
     */
    private void update( @Nonnull UserAccount oldAccount, @Nonnull UserAccount newAccount )
    {
        // Listeners see the new account before it is saved. A listener that throws here stops the
        // save, and the index stays unchanged. The after-event carries both versions once
        // persistence and index agree.
        listeners.forEach( listener -> listener.userAccountBeforeUpdate( newAccount ) );
        persistence.save( newAccount );
        searchEngine.put( newAccount );
        logEvent( "User account updated", newAccount );
        listeners.forEach( listener -> listener.userAccountUpdated( oldAccount, newAccount ) );
    }

    /**
     * Create a copy of an account with other values.
     */
    private static UserAccount copy( @Nonnull UserAccount account, @Nonnull UserAccountType type, boolean active, long lastAccess,
                                     @Nonnull List<LoginSettings> loginSettings, @Nonnull Set<Permission> permissions,
                                     @Nonnull Set<String> authGroupNames, @Nonnull MutableUserData data )
    {
        // The ID always comes from the source account, so the copy replaces the account under the
        // same key in the persistence and in the index.
        return new UserAccount( account.getID(), type, active, lastAccess, loginSettings, permissions, authGroupNames, data );
    }

    /**
     * Only the valid values of the data.
     */
    private static MutableUserData validValues( @Nonnull GUID ID, @Nonnull MutableUserData data )
    {
        // Only the fields that the given data includes are copied. Each value passes through
        // getValidOrDefaultValue with the account ID, so a rejected value is replaced as the field
        // decides before anything is stored.
        MutableUserData result = new MutableUserData();
        for( UserField<Object> field : data.getIncludedFields() )
        {
            result.put( field, field.getValidOrDefaultValue( data.get( field ), ID ) );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserAccount createUserAccount( @Nonnull UserAccountType accountType, @Nonnull MutableUserData userData )
    {
        UserAccount account;
        // Only the ID creation, the save and the indexing run under the lock; logging and the
        // listener calls run after the lock is released.
        synchronized( this )
        {
            GUID ID = new GUID();
            // New accounts start active, with last access 0 and no logins, permissions or auth
            // group names; logins come later through updateLoginSettings.
            account = new UserAccount( ID, accountType, true, 0, Collections.emptyList(), Collections.emptySet(), Collections.emptySet(),
                                       validValues( ID, userData ) );
            persistence.save( account );
            searchEngine.put( account );
        }
        logEvent( "User account created", account );
        listeners.forEach( listener -> listener.userAccountCreated( account ) );
        return account;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void updateUserData( GUID ID, MutableUserData data )
    {
        UserAccount old = getStoredAccount( ID );
        // Fields that the given data does not include keep their current values. For example, with
        // current A=1 and B=2, data with B=3 gives A=1 and B=3, and a field whose validated value
        // comes out null is removed.
        MutableUserData newData = old.getUserData();
        MutableUserData values = validValues( ID, data );
        for( UserField<Object> field : values.getIncludedFields() )
        {
            Object value = values.get( field );
            if( value == null )
            {
                newData.remove( field );
            }
            else
            {
                newData.put( field, value );
            }
            // The debug line is built only if the field allows logging of its value changes, event
            // logging is on and debug output is enabled.
            if( field.isValueChangeLoggable() && loggingEvents && UsersAndGroups.LOGGER.isDebug() )
            {
                UsersAndGroups.LOGGER.debug( "Field " + field.getKey() + " of " + old + ": " + old.getValue( field ) + " -> " + value );
            }
        }
        // Because this method is synchronized, update and its listener calls run while the lock is
        // held.
        update( old, copy( old, old.getAccountType(), old.isActive(), old.getLastAccess(), old.getLoginSettings(), old.getPermissions(),
                           old.getAuthGroupNames(), newData ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized <VALUE> void updateUserData( GUID ID, UserField<VALUE> field, Function<VALUE, VALUE> updater )
    {
        MutableUserData data = new MutableUserData();
        // The updater gets the current value of the field, possibly null. Its result then takes
        // the same validation and null-means-remove path as the bulk update. Java monitors are
        // reentrant, so the nested synchronized call does not block.
        data.put( field, updater.apply( getStoredAccount( ID ).getValue( field ) ) );
        updateUserData( ID, data );
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalArgumentException if a login to add is already used by another account and conflicts are checked
     */
    @Override
    public synchronized void updateLoginSettings( GUID ID, List<LoginSettings> addSettings, List<LoginSettings> removeSettings,
                                                  boolean checkConflict )
    {
        UserAccount old = getStoredAccount( ID );
        // The conflict check runs before any change, so a conflict throws and leaves the account
        // untouched. A login that this same account already holds is no conflict.
        if( checkConflict )
        {
            for( LoginSettings settings : addSettings )
            {
                for( GUID other : findIDsByLogin( settings.getLoginSource(), settings.getLoginID() ) )
                {
                    if( !other.equals( ID ) )
                    {
                        throw new IllegalArgumentException( "The login " + settings + " is already used by the user account " + other );
                    }
                }
            }
        }
        // an added login replaces an equal one, e.g. to change the password
        LinkedHashSet<LoginSettings> settings = new LinkedHashSet<>( old.getLoginSettings() );
        // Equal logins must be dropped before addAll, because a LinkedHashSet keeps an element
        // that is already present. For example, with [L1, L2, L3], remove [L2] and add [L3'] equal
        // to L3, the steps give [L1, L3], then [L1], then [L1, L3'], so the new object moves to
        // the end.
        settings.removeAll( removeSettings );
        settings.removeAll( addSettings );
        // A login that is in both lists ends up present, because adding comes last.
        settings.addAll( addSettings );
        update( old, copy( old, old.getAccountType(), old.isActive(), old.getLastAccess(), new ArrayList<>( settings ), old.getPermissions(),
                           old.getAuthGroupNames(), old.getUserData() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void updateUserPermissions( GUID ID, Set<Permission> addPermissions, Set<Permission> removePermissions )
    {
        // Removal follows addition, so a permission that is in both sets ends up absent. For
        // example, adding {A, B} and removing {B} to {C} gives {A, C}.
        UserAccount old = getStoredAccount( ID );
        Set<Permission> permissions = new HashSet<>( old.getPermissions() );
        permissions.addAll( addPermissions );
        permissions.removeAll( removePermissions );
        update( old, copy( old, old.getAccountType(), old.isActive(), old.getLastAccess(), old.getLoginSettings(), permissions,
                           old.getAuthGroupNames(), old.getUserData() ) );
    }

    /**
     * Change the type of an account.
     *
     * @param ID the ID of the account
     * @param type the new type
     */
    synchronized void setUserAccountType( GUID ID, UserAccountType type )
    {
        // Uses the same path as the other updates, so listeners see a type change as an ordinary
        // update.
        UserAccount old = getStoredAccount( ID );
        update( old, copy( old, type, old.isActive(), old.getLastAccess(), old.getLoginSettings(), old.getPermissions(), old.getAuthGroupNames(),
                           old.getUserData() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void deleteValuesOfRemovedCustomFields( List<UserField<?>> markedAsDeleted )
    {
        // Persistence gets field keys, while the in-memory data is cleaned by the field objects
        // themselves.
        Set<String> keys = markedAsDeleted.stream().map( UserField::getKey ).collect( Collectors.toSet() );
        // Iterates over a snapshot, so putting replacement accounts into the index does not
        // disturb the loop. Unlike update, nothing is logged and no listener is told.
        for( UserAccount old : new ArrayList<>( searchEngine.getAccounts() ) )
        {
            // Removes only the values of the given keys instead of saving the whole account again.
            persistence.removeFieldValues( old.getID(), keys );
            MutableUserData data = old.getUserData();
            markedAsDeleted.forEach( data::remove );
            searchEngine.put( copy( old, old.getAccountType(), old.isActive(), old.getLastAccess(), old.getLoginSettings(), old.getPermissions(),
                                    old.getAuthGroupNames(), data ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteUserAccount( GUID ID )
    {
        // Runs before the lock, so an unknown or built-in ID throws before any listener is called.
        // A before-listener that throws also stops the delete.
        UserAccount account = getStoredAccount( ID );
        listeners.forEach( listener -> listener.userAccountBeforeDeleted( account ) );
        // Only the removal from persistence and index is serialized; the listeners run outside the
        // lock.
        synchronized( this )
        {
            persistence.delete( ID );
            searchEngine.remove( ID );
        }
        logEvent( "User account deleted", account );
        listeners.forEach( listener -> listener.userAccountDeleted( account ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserAccountActive( GUID ID )
    {
        setActive( ID, true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserAccountInactive( GUID ID )
    {
        setActive( ID, false );
    }

    /**
     * Activate or deactivate an account and tell the listeners.
     */
    private void setActive( GUID ID, boolean active )
    {
        UserAccount account;
        synchronized( this )
        {
            UserAccount old = getStoredAccount( ID );
            // Setting the current state again returns early, with no write, no log and no listener
            // event.
            if( old.isActive() == active )
            {
                return;
            }
            account = copy( old, old.getAccountType(), active, old.getLastAccess(), old.getLoginSettings(), old.getPermissions(),
                            old.getAuthGroupNames(), old.getUserData() );
            // Saved directly instead of through update, so the update events are not fired;
            // listeners get the reactivated or deactivated event after the lock is released.
            persistence.save( account );
            searchEngine.put( account );
        }
        logEvent( active ? "User account reactivated" : "User account deactivated", account );
        if( active )
        {
            listeners.forEach( listener -> listener.userAccountReactivated( account ) );
        }
        else
        {
            listeners.forEach( listener -> listener.userAccountDeactivated( account ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getBinaryData( GUID ID, BinaryDataKey key )
    {
        // Passes straight to the persistence without checking that the account exists.
        return persistence.getBinaryData( ID, key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void storeBinaryData( GUID ID, BinaryDataKey key, InputStream binaryData, int binaryCount )
    {
        // Throws for unknown or built-in IDs before any listener is called.
        UserAccount account = getStoredAccount( ID );
        listeners.forEach( listener -> listener.beforeStoreBinaryData( account, key ) );
        try
        {
            // readNBytes reads at most binaryCount bytes into memory, or fewer if the source ends
            // first, so the persistence gets only those bytes. A negative count makes readNBytes
            // throw IllegalArgumentException.
            persistence.storeBinaryData( ID, key, new ByteArrayInputStream( binaryData.readNBytes( binaryCount ) ) );
        }
        catch( IOException e )
        {
            // The read error is passed on unchecked, because the method declares no checked
            // exception.
            throw new UncheckedIOException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteBinaryData( GUID ID, BinaryDataKey key )
    {
        // Listeners get only a before-event; no event follows the deletion.
        UserAccount account = getStoredAccount( ID );
        listeners.forEach( listener -> listener.beforeDeleteBinaryData( account, key ) );
        persistence.deleteBinaryData( ID, key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<GUID> getIteratorOverUserAccountIDs( BinaryDataKey key )
    {
        // With a null key the IDs of all indexed accounts are returned; otherwise only those with
        // binary data under that key. Built-in accounts are never included.
        if( key == null )
        {
            return searchEngine.getAccounts().stream().map( UserAccount::getID ).collect( Collectors.toList() ).iterator();
        }
        // Collected into a list first, so the iterator works on a snapshot that later index
        // changes do not affect.
        return searchEngine.getAccounts().stream().map( UserAccount::getID ).filter( ID -> persistence.hasBinaryData( ID, key ) )
                           .collect( Collectors.toList() ).iterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator( GUID ID )
    {
        return persistence.getBinaryDataIterator( ID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public LoginProcessor getNonSessionLoginProcessor( GUID userID, String name, String password )
    {
        // The processor looks accounts up through this manager, which also finds the built-in
        // accounts.
        return new NonSessionLoginProcessor( this, userID, name, password );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public UserAccount getUserAccount( @Nonnull GUID ID )
    {
        // Built-in IDs are checked first, so they take precedence over an indexed account with the
        // same ID.
        UserAccount account = builtinAccounts.get( ID );
        return account != null ? account : searchEngine.getAccount( ID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<UserAccount> getUserAccounts( List<GUID> userIDs )
    {
        // Unknown IDs are skipped, so the result can be shorter than the input and positions need
        // not match; repeated IDs give repeated accounts.
        List<UserAccount> accounts = new ArrayList<>();
        for( GUID ID : userIDs )
        {
            UserAccount account = getUserAccount( ID );
            if( account != null )
            {
                accounts.add( account );
            }
        }
        return accounts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerListener( UserEventListener listener )
    {
        // The same listener can be added twice and is then notified twice; remove drops one
        // occurrence.
        listeners.add( listener );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterListener( UserEventListener listener )
    {
        listeners.remove( listener );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public <T> UserField<T> getField( String name )
    {
        // Scans all UserField extensions on every call and returns the first whose key equals the
        // name exactly. The cast is unchecked, so a wrong type parameter fails only where the
        // value is used.
        for( UserField<Object> field : ServerPluginManager.getInstance().get( UserField.class ) )
        {
            if( field.getKey().equals( name ) )
            {
                return (UserField<T>)field;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchResult<GUID> search( String searchText, List<SearchExpression> mustExpressions, List<SearchExpression> boostingExpressions,
                                      int maxResults, @Nullable SearchID groupingOption )
    {
        // Without tags or token matchers, the search engine alone decides the matches.
        return search( searchText, mustExpressions, boostingExpressions, maxResults, groupingOption, Collections.emptySet(), null );
    }

    /**
     * {@inheritDoc}
     * <p>
     * With tags, the free text is searched in these tags only. A condition on the tag of one of the token matchers is
     * answered by the matcher.
     */
    @Override
    public SearchResult<GUID> search( String searchText, List<SearchExpression> mustExpressions, List<SearchExpression> boostingExpressions,
                                      int maxResults, @Nullable SearchID groupingOption, @Nonnull Set<SearchTag> tags,
                                      @Nullable List<TokenMatcher<GUID>> tokenMatchers )
    {
        // Listeners get the original arguments before the command is built.
        listeners.forEach( listener -> listener.beforeUserSearch( searchText, mustExpressions, boostingExpressions, maxResults, groupingOption ) );
        // The free-text conditions come first in the expression list, and the must expressions are
        // appended after them.
        SearchCommand command = createCommand( searchText, mustExpressions );
        List<SearchExpression> expressions = command.getSearchExpression();
        List<Predicate<GUID>> checks = new ArrayList<>();
        // Walks backwards so that removing the entry at i does not shift the indices still to
        // visit; only top-level conditions are rewritten.
        for( int i = expressions.size() - 1; i >= 0; i-- )
        {
            if( !(expressions.get( i ) instanceof SearchCondition) )
            {
                continue;
            }
            SearchCondition condition = (SearchCondition)expressions.get( i );
            // A condition without a left operand is a free-text term. With tags it is replaced in
            // place by an OR of the same operator and value over each tag, so for the text smith
            // with the tags name and email, a hit in either tag matches.
            if( condition.getLeftOperand() == null && !tags.isEmpty() )
            {
                OrSearchExpression inTags = new OrSearchExpression();
                for( SearchTag tag : tags )
                {
                    inTags.add( new SearchCondition( tag.getTag(), condition.getOperator(), condition.getRightOperand(), condition.isFromTextExpression() ) );
                }
                expressions.set( i, inTags );
            }
            else if( tokenMatchers != null )
            {
                for( TokenMatcher<GUID> matcher : tokenMatchers )
                {
                    if( matcher.getTag().equals( condition.getLeftOperand() ) )
                    {
                        // The index cannot answer this condition, so it leaves the command and is
                        // checked on each hit by the first matcher with its tag.
                        expressions.remove( i );
                        checks.add( ID -> matcher.matches( ID, condition ) );
                        break;
                    }
                }
            }
        }
        SearchResult<GUID> result = searchEngine.search( command );
        if( !checks.isEmpty() )
        {
            // A hit stays only if every matcher taken out of the command accepts its ID; the
            // partial flag of the engine is kept.
            List<SearchResultEntry<GUID>> entries = result.getEntries().stream().filter( entry -> checks.stream().allMatch( check -> check.test( entry.getId() ) ) )
                                                        .collect( Collectors.toList() );
            result = new SearchResult<>( entries, result.isPartialResult() );
        }
        // Boosting and the limit come after the filtering, so maxResults counts only the entries
        // that remain.
        return boostAndLimit( result, boostingExpressions, maxResults );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchResult<GUID> searchAsUser( String searchText, List<SearchExpression> additionalExpressions,
                                            List<SearchExpression> boostingExpressions, int maxResults, @Nullable SearchID groupingOption )
    {
        listeners.forEach( listener -> listener.beforeUserSearch( searchText, additionalExpressions, boostingExpressions, maxResults, groupingOption ) );
        // Unlike search, tags and token matchers are not handled here.
        return boostAndLimit( searchAsUser( createCommand( searchText, additionalExpressions ) ), boostingExpressions, maxResults );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchResult<GUID> searchAsUser( SearchCommand command )
    {
        // Each registered filter changes the same command in place, so later filters see the
        // changes of earlier ones.
        DynamicExtensionManager.getInstance().get( UserSearchFilter.class ).forEach( filter -> filter.customizeUserSearch( command ) );
        return searchEngine.search( command );
    }

    /**
     * The command of a free text and further expressions that must match.
     */
    @Nonnull
    private SearchCommand createCommand( @Nullable String searchText, @Nullable List<SearchExpression> expressions )
    {
        // An empty or null text adds no conditions, so only the given expressions restrict the
        // result.
        SearchCommand command = StringFunctions.isEmpty( searchText ) ? new SearchCommand() : new TextSearchCommandBuilder( searchEngine, searchText ).build();
        if( expressions != null )
        {
            // Appends to the command's own list, which search then edits in place.
            command.getSearchExpression().addAll( expressions );
        }
        return command;
    }

    /**
     * Move the entries that match more of the boosting expressions to the front and keep the first entries.
     *
     * @param result the result
     * @param boostingExpressions the expressions that rank an entry higher, may be null
     * @param maxResults the maximum count, 0 or less for all
     * @return the result with at most maxResults entries
     */
    @Nonnull
    private SearchResult<GUID> boostAndLimit( @Nonnull SearchResult<GUID> result, @Nullable List<SearchExpression> boostingExpressions, int maxResults )
    {
        List<SearchResultEntry<GUID>> entries = new ArrayList<>( result.getEntries() );
        if( boostingExpressions != null && !boostingExpressions.isEmpty() )
        {
            // Each boosting expression runs as its own search over the whole index, and an entry's
            // boost is the number of expressions it matches. For example, with E1 and E2, entry A
            // matching both gets 2, B matching E1 gets 1 and C gets 0, giving the order A, B, C.
            Map<GUID, Integer> boosts = new HashMap<>();
            for( SearchExpression expression : boostingExpressions )
            {
                SearchCommand boosting = new SearchCommand();
                boosting.getSearchExpression().add( expression );
                searchEngine.simpleSearch( boosting ).forEach( ID -> boosts.merge( ID, 1, Integer::sum ) );
            }
            // stable, so the order of the engine stays among entries with equal boost
            entries.sort( Comparator.comparingInt( entry -> -boosts.getOrDefault( entry.getId(), 0 ) ) );
        }
        boolean partial = result.isPartialResult();
        // The cut comes after sorting, so the boosted entries are the ones kept. A cut marks the
        // result partial; for example, 25 entries with maxResults 10 leave the first 10 and set
        // partial to true.
        if( maxResults > 0 && entries.size() > maxResults )
        {
            // Copied so that the result holds no view into the longer list.
            entries = new ArrayList<>( entries.subList( 0, maxResults ) );
            partial = true;
        }
        return new SearchResult<>( entries, partial );
    }

    /**
     * The IDs of the stored accounts with a login.
     */
    @Nonnull
    private Set<GUID> findIDsByLogin( @Nonnull String loginSource, @Nonnull String loginID )
    {
        // Exact token match on the login-settings tag, built from source and ID by
        // SearchTagLoginSettings; it returns indexed accounts whether they are active or not.
        return searchEngine.simpleSearch( new SearchCommand( SearchTagLoginSettings.KEY, SearchTermOperator.Equals,
                                                             SearchTagLoginSettings.settingsAsToken( loginSource, loginID ) ) );
    }

    /**
     * {@inheritDoc}
     *
     * @param key the login source
     * @param value the login ID at the source
     */
    @Override
    public UserAccount findActiveUserAccount( String key, String value )
    {
        LoginSettings login = new LoginSettings( key, value, null );
        // Built-in accounts are checked first and returned without a check of their active state.
        for( UserAccount account : builtinAccounts.values() )
        {
            if( account.getLoginSettings().contains( login ) )
            {
                return account;
            }
        }
        // Among the indexed accounts with this login, the first active one in set order is
        // returned, so a login shared by an inactive and an active account leads to the active
        // one.
        for( GUID ID : findIDsByLogin( key, value ) )
        {
            UserAccount account = getUserAccount( ID );
            if( account != null && account.isActive() )
            {
                return account;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexSearchEngine<GUID> getSearchEngine()
    {
        return searchEngine;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<LoginSettings> findConflictingLoginSettings( GUID guid )
    {
        // An unknown ID gives an empty list. The break adds each login at most once, however many
        // other accounts share it.
        List<LoginSettings> conflicts = new ArrayList<>();
        UserAccount account = getUserAccount( guid );
        if( account != null )
        {
            for( LoginSettings settings : account.getLoginSettings() )
            {
                for( GUID other : findIDsByLogin( settings.getLoginSource(), settings.getLoginID() ) )
                {
                    if( !other.equals( guid ) )
                    {
                        conflicts.add( settings );
                        break;
                    }
                }
            }
        }
        return conflicts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getAccountFileSize( GUID ID )
    {
        // Passes straight to the persistence.
        return persistence.getFileSize( ID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void clearUserAuthGroupNames( GUID ID )
    {
        UserAccount old = getStoredAccount( ID );
        // When the names are already empty, there is no write and no listener event.
        if( !old.getAuthGroupNames().isEmpty() )
        {
            update( old, copy( old, old.getAccountType(), old.isActive(), old.getLastAccess(), old.getLoginSettings(), old.getPermissions(),
                               Collections.emptySet(), old.getUserData() ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Set<GUID> getAuthGroupMembers( @Nonnull String groupName )
    {
        // Scans every indexed account, ignoring case, so the group Admins matches a stored name
        // admins; the break stops at the first matching name. Built-in accounts are never members.
        Set<GUID> members = new HashSet<>();
        for( UserAccount account : searchEngine.getAccounts() )
        {
            for( String name : account.getAuthGroupNames() )
            {
                if( name.equalsIgnoreCase( groupName ) )
                {
                    members.add( account.getID() );
                    break;
                }
            }
        }
        return members;
    }

    /**
     * Keeps the time of the login of a stored account and marks it as logged in.
     */
    @Override
    public void userLoggedIn( @Nonnull UserAccount userAccount, @Nonnull LoginProcessor loginProcessor )
    {
        // Matchers are told about every account, built-in ones included, but the last access time
        // is stored only for indexed accounts.
        loggedInMatchers().forEach( matcher -> matcher.userLoggedIn( userAccount.getID() ) );
        synchronized( this )
        {
            // Reread from the index under the lock instead of using the passed account, so changes
            // made since the login are not overwritten with stale data.
            UserAccount old = searchEngine.getAccount( userAccount.getID() );
            if( old != null )
            {
                // Saved directly instead of through update, so no listener hears about the new
                // access time and nothing is logged.
                UserAccount account = copy( old, old.getAccountType(), old.isActive(), System.currentTimeMillis(), old.getLoginSettings(),
                                            old.getPermissions(), old.getAuthGroupNames(), old.getUserData() );
                persistence.save( account );
                searchEngine.put( account );
            }
        }
    }

    /**
     * Marks the account as no longer logged in.
     */
    @Override
    public void userLoggedOut( @Nonnull UserAccount userAccount )
    {
        // Only the matchers are told; nothing is stored.
        loggedInMatchers().forEach( matcher -> matcher.userLoggedOut( userAccount.getID() ) );
    }

    /**
     * The matchers of the search engine that know the logged in accounts.
     */
    private List<LoggedInUsersConditionTokenMatcher> loggedInMatchers()
    {
        // Looked up on each call, so the matchers that the engine holds at that time are used.
        List<LoggedInUsersConditionTokenMatcher> matchers = new ArrayList<>();
        for( TokenMatcher<GUID> matcher : searchEngine.getTokenMatcher() )
        {
            if( matcher instanceof LoggedInUsersConditionTokenMatcher )
            {
                matchers.add( (LoggedInUsersConditionTokenMatcher)matcher );
            }
        }
        return matchers;
    }

    /**
     * A login for requests without a session: it signs in an existing account that is given by its ID, by its user
     * name and password of the system login source, or by both. It never creates an account.
     */
    public static class NonSessionLoginProcessor extends LoginProcessor
    {
        @Nonnull
        private final UserManager manager;

        @Nullable
        private final GUID        userID;

        @Nullable
        private final String      name;

        @Nullable
        private final String      password;

        /**
         * Create the login.
         *
         * @param manager the manager of the account
         * @param userID the ID of the account or null to find it by the name
         * @param name the login ID at the system login source, or null to sign in by the ID alone
         * @param password the password of the login with the name
         */
        NonSessionLoginProcessor( @Nonnull UserManager manager, @Nullable GUID userID, @Nullable String name, @Nullable String password )
        {
            super( null );
            this.manager = manager;
            this.userID = userID;
            this.name = name;
            this.password = password;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public String getLoginSource()
        {
            // Always the system login source, so passwords are checked only against logins of that
            // source.
            return LoginProcessor.SYSTEM_LOGIN_SOURCE;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nullable
        public String getLoginID()
        {
            // The name takes precedence over the ID; with neither, the result is null.
            return name != null ? name : userID != null ? userID.toString() : null;
        }

        /**
         * The account of the ID or of the name, if it is active and the password of the name is right.
         */
        @Override
        @Nullable
        protected UserAccount getOrCreateUserAccount( @Nonnull String loginID )
        {
            // With an ID the account is fetched directly, including built-in and inactive
            // accounts, and the next check rejects inactive ones. Without an ID it is looked up by
            // name among the active accounts. The loginID parameter is not read.
            UserAccount account = userID != null ? manager.getUserAccount( userID ) : manager.findActiveUserAccount( getLoginSource(), name );
            if( account == null || !account.isActive() )
            {
                return null;
            }
            // A name requires a system login with that name and password on the found account,
            // even when an ID was given; with only an ID, no password is checked.
            if( name != null )
            {
                if( account.getLoginSettingsWithPassword( getLoginSource(), name, password ) == null )
                {
                    LOGGER.debug( "Wrong user name or password: " + name );
                    return null;
                }
            }
            return account;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean isCreateUserAccountSupported()
        {
            // Returning false keeps this processor from creating accounts.
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean supportsRoles()
        {
            // Without role support, every role check below answers false.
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
