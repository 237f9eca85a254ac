package com.inet.permissions;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;

/**
 * Checks the permissions of the current user account. Administrators and the master account hold every permission;
 * any other account holds its own permissions and those of its groups.
 */
public class SystemPermissionChecker
{
    private SystemPermissionChecker()
    {
        // static members only
    }

    /**
     * Whether the current user is an administrator or the master account.
     *
     * @return false if nobody is logged in
     */
    public static boolean isAdministrator()
    {
        UserManager userManager = UserManager.getInstance();
        GUID id = userManager.getCurrentUserAccountID();
        if( id == null )
        {
            return false;
        }
        if( id.equals( UserManager.MASTER_ACCOUNT_ID ) )
        {
            return true;
        }
        UserAccount account = userManager.getCurrentUserAccount();
        return account != null && account.getAccountType() == UserAccountType.Administrator;
    }

    /**
     * Whether the current user holds a permission.
     *
     * @param permission the permission
     * @return false if nobody is logged in
     */
    public static boolean checkHostingAccess( @Nonnull Permission permission )
    {
        if( isAdministrator() )
        {
            return true;
        }
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if( account == null )
        {
            return false;
        }
        if( account.getPermissions().contains( permission ) )
        {
            return true;
        }
        for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( account.getID() ) )
        {
            if( group.getPermissions().contains( permission ) )
            {
                return true;
            }
        }
        return false;
    }
}
