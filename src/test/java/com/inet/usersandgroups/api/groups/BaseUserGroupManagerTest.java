/*
 * Tests the group manager over real persistence: groups, members, permissions and field values
 * survive a restart, and project groups enforce roles and nesting. register adds the stock group
 * types, a project type and a cost center field to the plugin manager, then deletes the stored
 * groups and their search index. Both tests therefore start from an empty store. start builds a
 * manager through the factory, and calling it again gives a second manager over the same stored
 * data, which acts as a restart. The two tests share the registrations and the store and use
 * different group names.
 */
package com.inet.usersandgroups.api.groups;

import static com.inet.usersandgroups.UsersAndGroups.GROUPTYPE_AUTH;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.BaseUserGroupManagerFactory;
import com.inet.usersandgroups.api.UserGroupField;

public class BaseUserGroupManagerTest
{
    /**
     * The role that members of project groups must hold.
     */
    private static final MembershipType             MANAGER     = new MembershipType( "manager", () -> "Manager" );

    private static final GroupType                  PROJECT     = new GroupType( "project" );

    /**
     * A string group field registered below; its value is stored with a group and read back after
     * the restart.
     */
    private static final UserGroupField<String>     COST_CENTER = new UserGroupField<String>( "costcenter", FieldTypeFactory.auto() )
                                                                {
                                                                    @Override
                                                                    public String getLabel()
                                                                    {
                                                                        return "Cost center";
                                                                    }
                                                                };

    /**
     * Registers what the core plugin registers for groups, a project type whose members need a role, and a group
     * field; starts without groups.
     */
    @BeforeAll
    public static void register()
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        UsersAndGroups.getGroupTypeDefinitionsForRegistration().forEach( def -> spm.register( GroupTypeDef.class, def ) );
        // Project members need a role from the MANAGER set, with OneOrMany cardinality, which is
        // why membershipTypesAndNesting fails to add a user without a role.
        spm.register( GroupTypeDef.class, new GroupTypeDef( 10, PROJECT, Collections.singleton( MANAGER ), MemberToTypeCardinality.OneOrMany )
        {
            @Override
            public String getDisplayName()
            {
                return "Project";
            }

            @Override
            public String getDescription()
            {
                return null;
            }

            @Override
            public URL getIconURL( int size )
            {
                return null;
            }
        } );
        spm.register( UserGroupField.class, COST_CENTER );
        // Clears groups and their index left from earlier runs; a leftover group named Sales would
        // make createGroup fail.
        Persistence.getInstance().resolve( "usersandgroups/groups" ).deleteTree();
        Persistence.getInstance().resolve( "index/usergroups" ).deleteTree();
    }

    /**
     * Starts the group manager as the program does; a second call is a restart over the same data.
     */
    private static UserGroupManager start()
    {
        return new BaseUserGroupManagerFactory().createManager( false, null );
    }

    private static Set<GUID> ids( Set<UserGroupInfo> groups )
    {
        return groups.stream().map( UserGroupInfo::getID ).collect( Collectors.toSet() );
    }

    /**
     * Groups are created; members and permissions are added and removed; a deleted user leaves its groups, also the
     * deactivated ones; all of it is still there after a restart.
     */
    @Test
    public void groupsMembersAndPermissionsPersist()
    {
        UserGroupManager manager = start();
        GUID alice = new GUID();
        GUID bob = new GUID();
        MutableUserGroupData data = new MutableUserGroupData();
        data.put( COST_CENTER, "4711" );
        GUID sales = manager.createGroup( "Sales", GROUPTYPE_AUTH, data );
        GUID support = manager.createGroup( "Support", GROUPTYPE_AUTH, new MutableUserGroupData() );
        // Names are unique per type regardless of case, so SALES clashes with Sales.
        assertThrows( IllegalArgumentException.class, () -> manager.createGroup( "SALES", GROUPTYPE_AUTH, new MutableUserGroupData() ) );

        manager.addUserToGroup( sales, alice );
        manager.addUserToGroup( sales, bob );
        manager.addUserToGroup( support, bob );
        // After these steps alice is in Sales and bob only in Support.
        manager.removeUserFromGroup( sales, bob );
        manager.updateGroupPermissions( sales, Set.of( Permission.CONFIGURATION ), Set.of() );
        manager.updateGroupPermissions( support, Set.of( Permission.CONFIGURATION ), Set.of() );
        // The first set adds and the second removes, so Support ends with no permissions while
        // Sales keeps CONFIGURATION.
        manager.updateGroupPermissions( support, Set.of(), Set.of( Permission.CONFIGURATION ) );

        // The search index is rebuilt and awaited so the name search sees both groups.
        manager.getSearchEngine().reIndexAsync().join();
        assertEquals( List.of( sales ), manager.search( "sales", null, null, 0, null ).getEntries().stream().map( e -> e.getId() ).toList() );

        manager.deactivateGroup( support, false );
        // A deactivated group no longer counts for its members but still holds them, as the lookup
        // that includes deactivated groups shows.
        assertEquals( Set.of(), ids( manager.getGroupsForUser( bob ) ) );
        assertEquals( Set.of( support ), ids( manager.getGroupsForUserIncludingDeactivated( bob ) ) );
        // This takes bob out of Support even though it is deactivated.
        manager.removeUserFromAllGroups( bob ); // as when bob's account is deleted
        // After this call the restarted manager reports Support as active.
        manager.deactivateGroup( support, true );

        // A second manager over the same stored data; everything checked below is read back from
        // storage.
        UserGroupManager restarted = start();
        // The lookup by name finds Sales from the lower-case text.
        UserGroupInfo info = restarted.getGroup( "sales", GROUPTYPE_AUTH );
        assertEquals( sales, info.getID() );
        assertEquals( Set.of( alice ), info.getMemberIDs() );
        assertEquals( Set.of( Permission.CONFIGURATION ), info.getPermissions() );
        assertEquals( "4711", info.getValue( COST_CENTER ) );
        assertTrue( restarted.getGroup( support ).isActive() );
        assertEquals( Set.of(), restarted.getGroup( support ).getPermissions() );
        assertEquals( Set.of( sales ), ids( restarted.getGroupsForUser( alice ) ) );
        // Empty because removeUserFromAllGroups took bob out of Support while it was deactivated.
        assertEquals( Set.of(), ids( restarted.getGroupsForUser( bob ) ) );
    }

    /**
     * A project member needs a role and leaves with its last one; projects nest one level, without cycles, and only
     * under projects.
     */
    @Test
    public void membershipTypesAndNesting()
    {
        UserGroupManager manager = start();
        GUID user = new GUID();
        GUID apollo = manager.createGroup( "Apollo", PROJECT, new MutableUserGroupData() );
        // A project member must hold a role, so adding one without a role throws.
        assertThrows( IllegalArgumentException.class, () -> manager.addUserToGroup( apollo, user ) );
        manager.addUserToGroup( apollo, user, MANAGER );
        assertEquals( Set.of( user ), manager.getGroup( apollo ).getMemberIDs( MANAGER ) );
        manager.removeUserFromGroup( apollo, user, MANAGER );
        // Removing the member's only role ends the membership.
        assertFalse( manager.getGroup( apollo ).hasMember( user ) );

        GUID lunar = manager.createGroup( apollo, "Lunar", PROJECT, new MutableUserGroupData() );
        // The full name joins the parent and the child with a backslash set between blanks.
        assertEquals( "Apollo \\ Lunar", manager.getFullDisplayName( manager.getGroup( lunar ) ) );
        // Nesting is one level deep: Lunar already has a parent, so it cannot take a child.
        assertThrows( IllegalArgumentException.class, () -> manager.createGroup( lunar, "Module", PROJECT, new MutableUserGroupData() ) );
        // Making Apollo a child of its own child would form a cycle, so it is refused.
        assertThrows( IllegalArgumentException.class, () -> manager.setParentGroup( apollo, lunar ) );
        // Only project groups may sit under a project; an auth group is refused.
        assertThrows( IllegalArgumentException.class, () -> manager.createGroup( apollo, "Crew", GROUPTYPE_AUTH, new MutableUserGroupData() ) );
    }
}
