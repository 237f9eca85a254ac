package com.inet.usersandgroups.api.user;

import javax.annotation.Nonnull;

/**
 * A {@link UserEventListener} whose methods do nothing; subclasses override the events they handle.
 */
public abstract class UserEventAdapter implements UserEventListener
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountCreated( @Nonnull UserAccount account )
    {
        // nothing by default
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountBeforeUpdate( @Nonnull UserAccount newAccount )
    {
        // nothing by default
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountUpdated( @Nonnull UserAccount oldAccount, @Nonnull UserAccount newAccount )
    {
        // nothing by default
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountDeactivated( @Nonnull UserAccount deactivatedAccount )
    {
        // nothing by default
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountReactivated( @Nonnull UserAccount activatedAccount )
    {
        // nothing by default
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountBeforeDeleted( @Nonnull UserAccount account )
    {
        // nothing by default
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountDeleted( @Nonnull UserAccount account )
    {
        // nothing by default
    }
}
