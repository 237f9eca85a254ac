package com.inet.usersandgroups.api.groups.persistence;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Synchronizes the cached user group info of each node via {@link com.inet.persistence.Persistence} events.
 *
 */
public class UserGroupNodeSynchronizer implements PersistenceListener, UserGroupEventListener
{

    /**
     * The event carries only the group id; receivers reload the group from persistence instead of
     * using sent data.
     */
    @JsonData
    static class UserGroupNodeEvent
    {

        private GUID id;
    }

    private UserGroupPersistence groupPersistence;

    private Map<GUID, UserGroupInfo> groupInfos;

    /**
     * Creates a new UserGroupNodeSynchronizer
     *
     * @param groupPersistence which is the user group persistence
     * @param groupInfos which is the cache of all cached user group info on the system
     */
    public UserGroupNodeSynchronizer(UserGroupPersistence groupPersistence, Map<GUID, UserGroupInfo> groupInfos)
    {
        this.groupPersistence = groupPersistence;
        this.groupInfos = groupInfos;
    }

    /**
     * Reloads the group of the given event into the cache or removes it from the cache if it can not be loaded.
     *
     * @param nodeEvent the received event
     */
    public void onNodeEvent(@Nonnull UserGroupNodeEvent nodeEvent)
    {
        // load returns null for deleted or unreadable groups, so the cache entry is dropped; this
        // is how a deletion reaches the cache.
        UserGroupInfo info = groupPersistence.load(nodeEvent.id);
        if (info != null)
        {
            groupInfos.put(nodeEvent.id, info);
        }
        else
        {
            groupInfos.remove(nodeEvent.id);
        }
    }

    @Override
    public void groupCreated(@Nonnull UserGroupInfo userGroup)
    {
        sendNodeEvent(userGroup);
    }

    @Override
    public void groupRenamed(@Nonnull String oldGroupName, @Nonnull UserGroupInfo userGroup)
    {
        sendNodeEvent(userGroup);
    }

    @Override
    public void groupParentChanged(@Nonnull UserGroupInfo userGroup)
    {
        sendNodeEvent(userGroup);
    }

    @Override
    public void groupDataUpdated(@Nonnull UserGroupInfo userGroup)
    {
        sendNodeEvent(userGroup);
    }

    @Override
    public void groupMembersUpdated(@Nonnull UserGroupInfo userGroup,
                                    @Nonnull Map<GUID, Set<MembershipType>> addedMembers,
                                    @Nonnull Map<GUID, Set<MembershipType>> removedMembers)
    {
        sendNodeEvent(userGroup);
    }

    @Override
    public void groupDeleted(@Nonnull UserGroupInfo userGroup)
    {
        // The same id-only event serves deletion; the receiving side finds no data and removes the
        // entry.
        sendNodeEvent(userGroup);
    }

    @Override
    public void groupDeactivated(@Nonnull UserGroupInfo userGroupInfo)
    {
        sendNodeEvent(userGroupInfo);
    }

    private void sendNodeEvent(UserGroupInfo userGroup)
    {
        GUID id = userGroup.getID();
        if (id == null)
        {
            return; // groups without an ID are not synchronized
        }
        UserGroupNodeEvent nodeEvent = new UserGroupNodeEvent();
        nodeEvent.id = id;
        Persistence.getInstance().sendEvent(nodeEvent);
    }

    @Override
    public void eventReceived(@Nonnull Object nodeEvent)
    {
        // Only UserGroupNodeEvent instances are expected; any other event type throws
        // ClassCastException.
        onNodeEvent((UserGroupNodeEvent)nodeEvent);
    }
}
