package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Adapter class for {@link UserGroupEventListener} that will not track events.
 * 
 */
public class UserGroupEventAdapter implements UserGroupEventListener {

    /**
     * Every callback is empty; extend this class and override only the events of interest.
     */
    @Override
    public void groupCreated( @Nonnull UserGroupInfo groupInfo ) {
        // nothing to do
    }

    @Override
    public void groupRenamed( @Nonnull String previousGroupName, @Nonnull UserGroupInfo groupInfo ) {
        // nothing to do
    }

    @Override
    public void groupParentChanged( @Nonnull UserGroupInfo groupInfo ) {
        // nothing to do
    }

    @Override
    public void groupDataUpdated( @Nonnull UserGroupInfo groupInfo ) {
        // nothing to do
    }

    /**
     * The added and removed maps are ignored as well.
     */
    @Override
    public void groupMembersUpdated( @Nonnull UserGroupInfo groupInfo,
                                     @Nonnull Map<GUID, Set<MembershipType>> added,
                                     @Nonnull Map<GUID, Set<MembershipType>> removed ) {
        // nothing to do
    }

    @Override
    public void groupDeleted( @Nonnull UserGroupInfo groupInfo ) {
        // nothing to do
    }

    @Override
    public void groupDeactivated( @Nonnull UserGroupInfo groupInfo ) {
        // nothing to do
    }

}
