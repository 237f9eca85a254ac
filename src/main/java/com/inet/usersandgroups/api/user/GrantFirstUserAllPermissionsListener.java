package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Gives the first user account that is created every permission: it becomes an
 * {@link UserAccountType#Administrator}. So a new installation has a user that can administer it.
 */
public class GrantFirstUserAllPermissionsListener extends UserEventAdapter
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountCreated( @Nonnull UserAccount account )
    {
        if( account.getAccountType() == UserAccountType.Administrator )
        {
            return;
        }
        UserManager manager = UserManager.getInstance();
        if( !(manager instanceof BaseUserManager) || manager.getUserAccount( account.getID() ) == null )
        {
            // the account is not one of the accounts of the program's user manager
            return;
        }
        // the account is the first one if it is the only stored account
        Iterator<GUID> ids = manager.getIteratorOverUserAccountIDs();
        while( ids.hasNext() )
        {
            if( !account.getID().equals( ids.next() ) )
            {
                return;
            }
        }
        ((BaseUserManager)manager).setUserAccountType( account.getID(), UserAccountType.Administrator );
    }
}
