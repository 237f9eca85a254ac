/*
 * Creates an administrator, a standard user and a group that holds CONFIGURATION. It then switches
 * the current account and checks what SystemPermissionChecker reports. The group needs a group
 * type, so a GroupTypeDef for "permissiontest" is registered first. logout runs after each test
 * and removes the thread from its session, so the account set here does not carry over.
 */
package com.inet.permissions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The permissions of the current user account.
 */
public class SystemPermissionCheckerTest
{
    @AfterEach
    public void logout()
    {
        SessionLocal.allRemoveThreadFromSession();
    }

    /**
     * A user holds a permission only through a group that has it; an administrator holds every permission; nobody
     * logged in holds none.
     */
    @Test
    public void permissionThroughGroup()
    {
        GroupType type = new GroupType( "permissiontest" );
        // Registers a definition for the new group type so that createGroup can use it; the
        // display members return fixed values.
        ServerPluginManager.getInstance().register( GroupTypeDef.class, new GroupTypeDef( 1, type )
        {
            @Override
            public String getDisplayName()
            {
                return "Test";
            }

            @Override
            public String getDescription()
            {
                return "Test";
            }

            @Override
            public URL getIconURL( int size )
            {
                return null;
            }
        } );
        UserManager users = UserManager.getInstance();
        GUID admin = users.createUserAccount( UserAccountType.Administrator, new MutableUserData() ).getID();
        GUID user = users.createUserAccount( UserAccountType.Standard, new MutableUserData() ).getID();
        UserGroupManager groups = UserGroupManager.getInstance();
        // The timestamp suffix gives the group a different name on each run.
        GUID group = groups.createGroup( "configurators" + System.currentTimeMillis(), type, new MutableUserGroupData() );
        groups.updateGroupPermissions( group, Collections.singleton( Permission.CONFIGURATION ), Collections.emptySet() );

        users.setCurrentUserAccountID( user );
        // The user is not yet a member, so the check fails. After addUserToGroup it succeeds, yet
        // the user is still not an administrator.
        assertFalse( SystemPermissionChecker.checkHostingAccess( Permission.CONFIGURATION ) );
        groups.addUserToGroup( group, user );
        assertTrue( SystemPermissionChecker.checkHostingAccess( Permission.CONFIGURATION ) );
        assertFalse( SystemPermissionChecker.isAdministrator() );

        users.setCurrentUserAccountID( admin );
        // A permission made on the spot and given to no group is still held by the administrator
        // account.
        assertTrue( SystemPermissionChecker.checkHostingAccess( new Permission( "permissiontest" ) ) );

        users.setCurrentUserAccountID( null );
        // With no current account, even CONFIGURATION is refused.
        assertFalse( SystemPermissionChecker.checkHostingAccess( Permission.CONFIGURATION ) );
    }
}
