/*
 * Tests the user manager against persisted data through two scenarios: the account lifecycle
 * across a restart, and per-thread account scopes. User fields are registered in the shared plugin
 * manager once before any test. Each manager is started with a finished reindex so that searches
 * see every stored user. After each test the thread's session binding is cleared so that an
 * account set in one test cannot leak into the next.
 */
package com.inet.usersandgroups.api.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.authentication.FormLoginServlet;
import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResultEntry;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.BaseUserManagerFactory;
import com.inet.usersandgroups.api.UserField;

public class BaseUserManagerTest
{
    /**
     * Registers the user fields as the core plugin does.
     */
    @BeforeAll
    public static void register()
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // The display name field marks the field set as already registered, so the fields are not
        // added a second time if another test registered them first.
        if( !spm.get( UserField.class ).contains( UsersAndGroups.FIELD_DISPLAYNAME ) )
        {
            UsersAndGroups.getFieldsForRegistration().forEach( field -> spm.register( UserField.class, field ) );
        }
    }

    @AfterEach
    public void logout()
    {
        // The scope test sets a current account on this thread; removing the thread from its
        // session undoes that.
        SessionLocal.allRemoveThreadFromSession();
    }

    /**
     * Starts the user manager as the program does; a second call is a restart over the same data.
     */
    private static UserManager start()
    {
        UserManager manager = new BaseUserManagerFactory().createManager( false, null );
        // Joining waits until the reindex completes; without it, the searches below could run
        // against an incomplete index.
        manager.getSearchEngine().reIndexAsync().join();
        return manager;
    }

    private static List<GUID> search( UserManager manager, String text )
    {
        // Only the search text is given, the other arguments are null or zero, and just the hit
        // IDs are kept in result order.
        return manager.search( text, null, null, 0, null ).getEntries().stream().map( SearchResultEntry::getId ).collect( Collectors.toList() );
    }

    private static GUID create( UserManager manager, String name, String login, String password )
    {
        MutableUserData data = new MutableUserData();
        data.put( UsersAndGroups.FIELD_DISPLAYNAME, name );
        // Each account gets a single login setting under the system login source, which the
        // lookups and the restart check rely on.
        return manager.createUserAccount( UserAccountType.Standard, data, new LoginSettings( LoginProcessor.SYSTEM_LOGIN_SOURCE, login, password ) )
                      .getID();
    }

    /**
     * Users are found by name and login; a deactivated user is not found by its login, a deleted one not at all; the
     * password is kept as a hash and checked; all of it is still there after a restart.
     */
    @Test
    public void usersAreSearchedDeactivatedDeletedAndKept()
    {
        UserManager manager = start();
        GUID ursula = create( manager, "Ursula Quaintance", "ursula", "secret" );
        GUID viktor = create( manager, "Viktor Quaintance", "viktor", "other" );
        // The login differs from "ursula" only in case, so creation must fail; logins are treated
        // as case-insensitive here and at the "Ursula" lookup below.
        assertThrows( IllegalArgumentException.class, () -> create( manager, "Ursula Again", "URSULA", "x" ) );
        String stored = Persistence.getInstance().resolve( "usersandgroups/users/" + ursula + "/data.json" ).getString();
        // The stored JSON must hold the login in plain text but not the password.
        assertTrue( stored.contains( "ursula" ) && !stored.contains( "secret" ), stored );

        // Both users match the shared surname, and the order of equal hits is not fixed, so sets
        // are compared.
        assertEquals( Set.of( ursula, viktor ), Set.copyOf( search( manager, "quaintance" ) ) );
        assertEquals( List.of( viktor ), search( manager, "viktor" ) );
        assertEquals( ursula, manager.findActiveUserAccount( LoginProcessor.SYSTEM_LOGIN_SOURCE, "Ursula" ).getID() );

        // On a correct password, authenticate returns the account ID, and on a wrong one it
        // returns null.
        assertEquals( ursula, FormLoginServlet.authenticate( manager.getNonSessionLoginProcessor( null, "ursula", "secret" ), null, null ) );
        assertNull( FormLoginServlet.authenticate( manager.getNonSessionLoginProcessor( null, "ursula", "wrong" ), null, null ) );

        manager.deactivateUserAccount( viktor );
        assertNull( manager.findActiveUserAccount( LoginProcessor.SYSTEM_LOGIN_SOURCE, "viktor" ) );
        manager.deleteUserAccount( ursula );
        assertNull( manager.getUserAccount( ursula ) );
        // The deactivated user is still found by name; only the login lookup skips it.
        assertEquals( List.of( viktor ), search( manager, "quaintance" ) );
        manager.activateUserAccount( viktor );
        // Activating and then deactivating again checks that a round trip ends in the deactivated
        // state that the restart must see.
        manager.deactivateUserAccount( viktor );

        // A second start reads the same persisted data, so the deletion, the inactive flag, the
        // name and the password hash must all survive it.
        UserManager restarted = start();
        assertNull( restarted.getUserAccount( ursula ) );
        UserAccount account = restarted.getUserAccount( viktor );
        assertFalse( account.isActive() );
        assertEquals( "Viktor Quaintance", account.getDisplayName() );
        assertTrue( account.getLoginSettings().get( 0 ).isPasswordCorrect( "other" ) );
        assertEquals( List.of( viktor ), search( restarted, "quaintance" ) );
        restarted.activateUserAccount( viktor );
        assertEquals( viktor, restarted.findActiveUserAccount( LoginProcessor.SYSTEM_LOGIN_SOURCE, "viktor" ).getID() );
        // Deleting the last test user leaves no accounts behind for later runs.
        restarted.deleteUserAccount( viktor );
    }

    /**
     * A scope runs the thread as another account, or as none, and restores the account it replaced; inside it no
     * login is possible. The privileged account holds every permission.
     */
    @Test
    public void scopeSetsAndRestoresTheAccount()
    {
        UserManager users = UserManager.getInstance();
        GUID session = new GUID();
        // A session account is set first so that the scope has one to replace and restore.
        users.setCurrentUserAccountID( session );
        try( UserAccountScope scope = UserAccountScope.create( null ) )
        {
            assertNull( users.getCurrentUserAccountID() );
            // While a scope is active, setting the account directly must fail.
            assertThrows( IllegalStateException.class, () -> users.setCurrentUserAccountID( null ) );
            try( UserAccountScope privileged = UserAccountScope.create( UserManager.PRIVILEGED_ACCOUNT_ID ) )
            {
                assertEquals( UserAccountType.Administrator, users.getCurrentUserAccount().getAccountType() );
            }
            // Closing the inner scope brings back the outer scope's empty account, not the session
            // one.
            assertNull( users.getCurrentUserAccountID() );
        }
        assertEquals( session, users.getCurrentUserAccountID() );
    }
}
