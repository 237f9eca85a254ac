package com.inet.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.GrantFirstUserAllPermissionsListener;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;

public class InetcoreServerPluginTest
{
    /**
     * Registers the extensions of the core plugin as the program does, once in the shared test JVM. The user manager
     * takes the registered user listeners when it is created; another test may have created it before, so they are
     * attached once more (a removal first keeps each one once).
     */
    @BeforeAll
    public static void registerCorePlugin()
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        if( spm.get( UserEventListener.class ).stream().noneMatch( GrantFirstUserAllPermissionsListener.class::isInstance ) )
        {
            new InetcoreServerPlugin().registerExtension( spm );
        }
        UserManager users = UserManager.getInstance();
        for( UserEventListener listener : spm.get( UserEventListener.class ) )
        {
            users.unregisterListener( listener );
            users.registerListener( listener );
        }
    }

    private static boolean mayConfigure( GUID accountID )
    {
        try( UserAccountScope scope = UserAccountScope.create( accountID ) )
        {
            return SystemPermissionChecker.checkHostingAccess( Permission.CONFIGURATION );
        }
    }

    /**
     * With no accounts, the first account created holds every permission, the second does not.
     */
    @Test
    public void firstAccountGetsEveryPermission()
    {
        UserManager users = UserManager.getInstance();
        users.getIteratorOverUserAccountIDs().forEachRemaining( users::deleteUserAccount );
        GUID first = users.createUserAccount( UserAccountType.Standard, new MutableUserData() ).getID();
        GUID second = users.createUserAccount( UserAccountType.Standard, new MutableUserData() ).getID();
        assertTrue( mayConfigure( first ) );
        assertFalse( mayConfigure( second ) );
    }

    /**
     * A deleted user is no longer a member of its groups.
     */
    @Test
    public void deletedUserLeavesItsGroups()
    {
        UserManager users = UserManager.getInstance();
        UserGroupManager groups = UserGroupManager.getInstance();
        GUID user = users.createUserAccount( UserAccountType.Standard, new MutableUserData() ).getID();
        GUID group = groups.createGroup( "Leavers " + new GUID(), UsersAndGroups.GROUPTYPE_AUTH, new MutableUserGroupData() );
        groups.addUserToGroup( group, user );
        assertTrue( groups.getGroup( group ).hasMember( user ) );
        users.deleteUserAccount( user );
        assertFalse( groups.getGroup( group ).hasMember( user ) );
    }
}
