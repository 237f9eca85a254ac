/*
 * Builds the user group manager in a fixed order. It picks the persistence, then sets up the file
 * system group store with the group type definitions from the plugin manager. Next it saves any
 * predefined group that is not yet stored and loads every stored group info into one map. A search
 * index is built over that map. The same store, definitions, map and search engine go to the
 * manager, and a synchronizer listens to both the persistence and the manager.
 */
package com.inet.usersandgroups.api;

import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.index.IdType;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.groups.BaseUserGroupManager;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupSearchDataCache;
import com.inet.usersandgroups.api.groups.persistence.FileSystemUserGroupPersistence;
import com.inet.usersandgroups.api.groups.persistence.UserGroupNodeSynchronizer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creation of the {@link UserGroupManager}: the groups are kept in the file system persistence, searched through an
 * index and the predefined groups are created once.
 */
public class BaseUserGroupManagerFactory implements UserGroupManagerFactory {

    @Override
    public @Nonnull UserGroupManager createManager( boolean recovery, @Nullable SearchIndexVeto searchIndexVeto ) {
        // The persistence chosen here also gives the search index persistence and receives the
        // synchronizer as a listener.
        Persistence persistence = recovery ? Persistence.getRecoveryEnabledInstance() : Persistence.getInstance();
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        // The one set goes to both the group store's init and the manager, so they see the same
        // definitions.
        Set<GroupTypeDef> groupTypeDefs = new HashSet<>( pluginManager.get( GroupTypeDef.class ) );
        FileSystemUserGroupPersistence groupPersistence = new FileSystemUserGroupPersistence( persistence );
        groupPersistence.init( groupTypeDefs );

        for( PredefinedUserGroup group : pluginManager.get( PredefinedUserGroup.class ) ) {
            // Only a group with no stored record is saved, so a stored predefined group keeps its
            // stored data.
            if( groupPersistence.load( group.getGuid() ) == null ) {
                groupPersistence.saveNew( group.getGuid(), null, group.getName(), group.getType(), System.currentTimeMillis(),
                                          group.getInitialData() );
            }
        }

        // Filled only after the predefined groups are saved, so they are included; the search
        // cache and the synchronizer get this same map instance.
        Map<GUID, UserGroupInfo> groupInfos = new ConcurrentHashMap<>();
        groupPersistence.getUserGroupInfoIterator().forEachRemaining( info -> groupInfos.put( info.getID(), info ) );
        UserGroupSearchDataCache groups = new UserGroupSearchDataCache( groupInfos );
        IndexSearchEngine<GUID> searchEngine = new IndexSearchEngine<>( persistence.getSearchIndexPersistence( "usergroups" ),
                                                                        new IdType<>( GUID.class, 'L' ), groups,
                                                                        UserGroupSearchDataCache.getTags(), null );
        // The veto is passed on as given, even when it is null.
        searchEngine.setSearchIndexVeto( searchIndexVeto );

        BaseUserGroupManager manager = new BaseUserGroupManager( groupPersistence, groupTypeDefs, groups, searchEngine );
        UserGroupNodeSynchronizer synchronizer = new UserGroupNodeSynchronizer( groupPersistence, groupInfos );
        persistence.registerListener( synchronizer );
        manager.registerListener( synchronizer );
        return manager;
    }
}
