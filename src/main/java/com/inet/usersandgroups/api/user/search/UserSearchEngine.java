package com.inet.usersandgroups.api.user.search;

import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchTag;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IdType;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.usersandgroups.user.search.SearchTagLastAccess;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The search engine over the user accounts. It holds the accounts in memory as its data cache. Its tags are
 * {@link SearchTagActive active}, {@link SearchTagLoginSettings loginsettings}, {@link SearchTagLastAccess lastaccess}
 * and the search tag of each {@link UserField}.
 */
public class UserSearchEngine extends IndexSearchEngine<GUID>
{
    /**
     * The name of the index in the persistence.
     */
    private static final String     INDEX_NAME = "users";

    @Nonnull
    private final UserDataCache     cache;

    /**
     * Create the engine. It indexes the accounts that are given with {@link #load(Collection)}; an index build waits for
     * them.
     *
     * @param tokenMatchers the tags that matchers answer instead of the index
     * @param useOriginalInRecoveryMode true to keep the index in the recovery enabled persistence
     */
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public UserSearchEngine( @Nonnull List<TokenMatcher> tokenMatchers, boolean useOriginalInRecoveryMode )
    {
        this( new UserDataCache(), (List<TokenMatcher<GUID>>)(List)tokenMatchers, useOriginalInRecoveryMode );
    }

    private UserSearchEngine( @Nonnull UserDataCache cache, @Nonnull List<TokenMatcher<GUID>> tokenMatchers, boolean useOriginalInRecoveryMode )
    {
        super( (useOriginalInRecoveryMode ? Persistence.getRecoveryEnabledInstance() : Persistence.getInstance()).getSearchIndexPersistence( INDEX_NAME ),
               new IdType<>( GUID.class, 'L' ), cache, createTags(), tokenMatchers );
        this.cache = cache;
    }

    /**
     * The tags of the index. The first one, which every account has a value for, is the one whose IDs are counted.
     */
    private static List<SearchTag> createTags()
    {
        List<SearchTag> tags = new ArrayList<>();
        tags.add( new SearchTagLastAccess() );
        tags.add( new SearchTagActive() );
        tags.add( new SearchTagLoginSettings() );
        for( UserField<?> field : ServerPluginManager.getInstance().get( UserField.class ) )
        {
            if( field.getSearchTag() != null )
            {
                tags.add( field.getSearchTag() );
            }
        }
        return tags;
    }

    /**
     * Give the accounts as they are stored, once after the creation. They are not reported as added, since the index
     * holds them already, or builds them when it is new.
     *
     * @param accounts the stored accounts
     */
    public void load( @Nonnull Collection<UserAccount> accounts )
    {
        for( UserAccount account : accounts )
        {
            cache.accounts.put( account.getID(), account );
        }
        cache.loaded.countDown();
    }

    /**
     * Get an account.
     *
     * @param id the ID
     * @return the account or null if unknown
     */
    @Nullable
    public UserAccount getAccount( @Nonnull GUID id )
    {
        return cache.accounts.get( id );
    }

    /**
     * Get all accounts.
     *
     * @return the unmodifiable collection
     */
    @Nonnull
    public Collection<UserAccount> getAccounts()
    {
        return Collections.unmodifiableCollection( cache.accounts.values() );
    }

    /**
     * Add or replace an account and update the index.
     *
     * @param account the account
     */
    public void put( @Nonnull UserAccount account )
    {
        UserAccount old = cache.accounts.put( account.getID(), account );
        Map<String, Object> entry = toEntry( account );
        for( SearchDataCacheChangeListener<GUID> listener : cache.listeners() )
        {
            if( old == null )
            {
                listener.entryAdded( account.getID(), entry );
            }
            else
            {
                listener.entryChanged( account.getID(), toEntry( old ), entry );
            }
        }
    }

    /**
     * Remove an account from the index.
     *
     * @param id the ID of the account
     */
    public void remove( @Nonnull GUID id )
    {
        if( cache.accounts.remove( id ) != null )
        {
            for( SearchDataCacheChangeListener<GUID> listener : cache.listeners() )
            {
                listener.entryRemovedCompletely( id );
            }
        }
    }

    /**
     * The values of an account by tag name.
     */
    @Nonnull
    private static Map<String, Object> toEntry( @Nonnull UserAccount account )
    {
        Map<String, Object> entry = new HashMap<>();
        entry.put( SearchTagLastAccess.KEY, Long.valueOf( account.getLastAccess() ) );
        entry.put( SearchTagActive.KEY, SearchTagActive.valueAsString( account.isActive() ) );
        List<String> logins = new ArrayList<>();
        for( LoginSettings settings : account.getLoginSettings() )
        {
            logins.add( SearchTagLoginSettings.settingsAsToken( settings.getLoginSource(), settings.getLoginID() ) );
        }
        entry.put( SearchTagLoginSettings.KEY, logins );
        for( UserField<Object> field : account.getUserData().getIncludedFields() )
        {
            SearchTag tag = field.getSearchTag();
            if( tag != null )
            {
                entry.put( tag.getTag(), account.getValue( field ) );
            }
        }
        return entry;
    }

    /**
     * The accounts as the engine indexes them.
     */
    private static class UserDataCache extends AbstractSearchDataCache<GUID>
    {
        private final Map<GUID, UserAccount> accounts = new ConcurrentHashMap<>();

        /**
         * Released when the stored accounts are loaded; an index build waits for it.
         */
        private final CountDownLatch         loaded   = new CountDownLatch( 1 );

        @Override
        @Nullable
        public Map<String, Object> getCacheEntry( @Nonnull GUID id )
        {
            UserAccount account = accounts.get( id );
            return account == null ? null : toEntry( account );
        }

        @Override
        @Nonnull
        public Iterator<GUID> iterator()
        {
            try
            {
                loaded.await();
            }
            catch( InterruptedException e )
            {
                Thread.currentThread().interrupt();
            }
            return new ArrayList<>( accounts.keySet() ).iterator();
        }

        private SearchDataCacheChangeListener<GUID>[] listeners()
        {
            return getListeners();
        }
    }
}
