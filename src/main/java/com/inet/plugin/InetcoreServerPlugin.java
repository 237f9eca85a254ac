package com.inet.plugin;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.BouncyCastleAuthenticatorProvider;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.base.SessionUserManager;
import com.inet.authentication.stayloggedin.StayLoggedInDataProvider;
import com.inet.authentication.stayloggedin.StayLoggedInField;
import com.inet.cache.MemoryStoreMap;
import com.inet.config.ConfigurationManager;
import com.inet.config.internal.ConfigurationServlet;
import com.inet.config.migrator.ConfigurationMigrator;
import com.inet.config.recovery.RecoveryLauncher;
import com.inet.http.PluginServlet;
import com.inet.http.error.JsonErrorHandlerProvider;
import com.inet.http.error.ServletErrorHandlerProvider;
import com.inet.http.websocket.WebSocketServlet;
import com.inet.id.GUID;
import com.inet.lib.ui.UISelectOptions;
import com.inet.lib.ui.select.UserGroupSelectOptions;
import com.inet.lib.ui.select.UserSelectOptions;
import com.inet.logging.SecurityEventLog;
import com.inet.notification.NotificationGroup;
import com.inet.notification.SystemNotificationGroup;
import com.inet.permissions.Permission;
import com.inet.permissions.PermissionCategory;
import com.inet.permissions.UserManagerInternal;
import com.inet.persistence.crypto.CryptoAlgorithmFactory;
import com.inet.persistence.crypto.aes.AES128KeyFactory;
import com.inet.plugin.image.UserAvatar;
import com.inet.plugin.veto.VetoPower;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.takeout.BooleanTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.CurrencyTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.DateTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.DateTimeTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.DoubleTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.EmptyTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.IntegerTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.LinkTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.LoginTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.LoginsTakeoutDataProvider;
import com.inet.usersandgroups.api.takeout.MultilineTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.SelectTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.StringListTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.StringTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.takeout.TakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.TimeRangeTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.TimeTakeoutDataRenderer;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.GrantFirstUserAllPermissionsListener;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpSessionListener;

import javax.annotation.Nonnull;

/**
 * Server Plugin for the inet Server.
 *
 */
@PluginInfo(
        group = "system",
        id = "inetcore",
        version = ServerPlugin.CORE_VERSION,
        flags = "core;designer")
public class InetcoreServerPlugin implements CoreServerPlugin, ServerPlugin {

    /**
     * Id of this plugin
     */
    public static final String PLUGIN_ID = "inetcore";


    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {

        //register permission category for the administration section in the permissions dialog
        Permission.createCategory("administration", 6000, "com.inet.permissions.i18n.Translations",
                PermissionCategory.class);

        //register user fields from usersandgroups
        UsersAndGroups.getFieldsForRegistration().forEach(field -> spm.register(UserField.class, field));

        //register group type definitions from usersandgroups
        UsersAndGroups.getGroupTypeDefinitionsForRegistration()
                      .forEach(def -> spm.register(GroupTypeDef.class, def));

        //register predefined user groups from usersandgroups
        UsersAndGroups.getPredefinedUserGroupsForRegistration()
                      .forEach(group -> spm.register(PredefinedUserGroup.class, group));

        //register a veto power for the user manager and for the user group manager
        spm.register(VetoPower.class, UserManager.getVetoPower());
        spm.register(VetoPower.class, UserGroupManager.getVetoPower());

        //register login listener that writes login events to the security event log
        spm.register(LoginListener.class, new SecurityLoginListener());

        //register extension for cleanup group of deleted users
        spm.register(UserEventListener.class, new UserEventAdapter() {
            // Runs before the account is removed, so memberships holding this ID are cleared while
            // the account still exists.
            @Override
            public void userAccountBeforeDeleted(UserAccount userAccount) {
                UserGroupManager.getInstance().removeUserFromAllGroups(userAccount.getID());
            }
        });

        // In recovery mode the first account created does not get all permissions, because this
        // listener is never registered there.
        if(!ConfigurationManager.isRecoveryMode()) {
            //register user event listener. this listener is called on the creation of the first user account
            spm.register(UserEventListener.class, new GrantFirstUserAllPermissionsListener());
        }

        //register default renderer for the takeout files
        spm.register(TakeoutDataRenderer.class, new EmptyTakeoutDataRenderer());
        spm.register(TakeoutDataRenderer.class, new StringTakeoutDataRenderer());
        spm.register(TakeoutDataRenderer.class, new LoginTakeoutDataRenderer());
        spm.register(TakeoutDataRenderer.class, new SelectTakeoutDataRenderer());
        spm.register(TakeoutDataRenderer.class, new StringListTakeoutDataRenderer());
        spm.register(TakeoutDataRenderer.class, new CurrencyTakeoutDataRenderer());
        spm.register(TakeoutDataRenderer.class, new MultilineTakeoutDataRenderer());
        spm.register(TakeoutDataRenderer.class, new DoubleTakeoutDataRenderer());
        spm.register(TakeoutDataRenderer.class, new IntegerTakeoutDataRenderer());
        spm.register(TakeoutDataRenderer.class, new DateTakeoutDataRenderer());
        spm.register(TakeoutDataRenderer.class, new LinkTakeoutDataRenderer());
        spm.register(TakeoutDataRenderer.class, new BooleanTakeoutDataRenderer());
        spm.register(TakeoutDataRenderer.class, new TimeTakeoutDataRenderer());
        spm.register(TakeoutDataRenderer.class, new DateTimeTakeoutDataRenderer());
        spm.register(TakeoutDataRenderer.class, new TimeRangeTakeoutDataRenderer());

        //register the system notification group
        spm.register(NotificationGroup.class, new SystemNotificationGroup());

        // Without the servlet API, the authentication providers, JSON error handler, servlets,
        // session tracking and select options below are never registered.
        if(ServerPluginManager.IS_SERVLET_API) {
            //register the components that need servlet to function
            registerServletComponents(spm);
        }

        //register interface to rewrite configuration keys if they were changed
        ConfigurationManager.getInstance().addConfigurationMigrator(new ConfigurationMigrator());

        // The field and its takeout provider go together, and both are registered whether or not
        // the servlet API is present.
        spm.register(UserField.class, StayLoggedInField.INSTANCE);
        spm.register(TakeoutDataProvider.class, new StayLoggedInDataProvider());
        spm.register(TakeoutDataProvider.class, new LoginsTakeoutDataProvider());

        // Registered as a crypto algorithm factory in every mode, including without the servlet
        // API.
        spm.register(CryptoAlgorithmFactory.class, new AES128KeyFactory());
        //register avatar fields
        spm.register(UserField.class, UserAvatar.FIELD_AVATAR_PROVIDER);
        spm.register(UserField.class, UserAvatar.FIELD_AVATAR_METADATA);
    }

    /**
     * Called only when ServerPluginManager.IS_SERVLET_API is true.
     */
    private static void registerServletComponents(ServerPluginManager manager) {

        //supply authentication providers
        manager.register(AuthenticationProvider.class, new UserManagerInternal());
        // Both providers are registered; this class does not pick one over the other.
        manager.register(AuthenticationProvider.class, new BouncyCastleAuthenticatorProvider());

        //override http servlet error handler to return json in an rest api error
        manager.register(ServletErrorHandlerProvider.class, new JsonErrorHandlerProvider());

        //register configuration servlet
        manager.register(PluginServlet.class, new ConfigurationServlet());

        //register web socket servlet
        WebSocketServlet.INSTANCE.register(manager);

        //shared object that is registered as session, plugin manager and login listener
        SessionUserManager sessionUsers = new SessionUserManager();

        //register listener that reacts to http session events
        manager.register(HttpSessionListener.class, sessionUsers);

        //register as server plugin manager listener
        manager.register(ServerPluginManagerListener.class, sessionUsers);

        //register as login listener
        manager.register(LoginListener.class, sessionUsers);

        //register selection options for user groups and users
        manager.register(UISelectOptions.class, new UserGroupSelectOptions());
        manager.register(UISelectOptions.class, new UserSelectOptions());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager service) {
        // nothing to do
    }

    /**
     * Nothing to do
     */
    @Override
    public void restart() {
        // nothing to do
    }

    @Override
    public RecoveryLauncher getRecoveryLauncher() {
        // A new launcher is returned on each call; no instance is cached.
        return new RecoveryLauncher();
    }

    @Override
    public ApplicationDescription getApplicationDescription() {
        // A new description is returned on each call.
        return new InetApplicationDescription();
    }

    /**
     * Writes one security event per login and drops repeats: a token login whose login ID is
     * already held in recentLogins, and a login by the same user within 2000 ms of that user's
     * previous one.
     */
    private static class SecurityLoginListener implements LoginListener {

        /**
         * Only the most recent user is tracked, so a login by anyone else in between resets the
         * same-user filter.
         */
        private GUID lastUserID;
        private long lastLoginTime;
        /**
         * Keyed by login ID. A non-null result from put means the ID was already stored, which
         * marks the login as a repeat.
         */
        private final MemoryStoreMap<String, Long> recentLogins = new MemoryStoreMap<>(1800, false);

        /**
         * {@inheritDoc}
         */
        @Override
        public void userLoggedIn(final @Nonnull UserAccount ua, final @Nonnull LoginProcessor login) {
            // The user manager is notified before any filtering, so it sees every login, including
            // those left out of the security log.
            UserManager manager = UserManager.getInstance();
            if (manager instanceof LoginListener) {
                ((LoginListener)manager).userLoggedIn(ua, login);
            }

            //filter repeated token logins with the same login ID
            if (ServerPluginManager.IS_SERVLET_API && LoginManager.isTokenLoginSource(login.getLoginSource())
                    && recentLogins.put(login.getLoginID(), System.currentTimeMillis()) != null) {
                // Because of the && chain, put runs only for token logins under the servlet API.
                // It always stores the new time, even when the login is skipped here.
                return;
            }

            //filter directly consecutive logins by the same user
            GUID id = ua.getID();
            // The first login of a user after a different user is always logged; that user
            // becomes the tracked one and its login time is recorded.
            if (id.equals(lastUserID)) {
                long currentLoginTime = System.currentTimeMillis();
                long diff = currentLoginTime - lastLoginTime;
                // The time is updated even for skipped logins. Logins at 0, 1500 and 3000 ms give
                // gaps of 1500 each, so only the first is logged.
                lastLoginTime = currentLoginTime;
                if (diff < 2000L) {
                    return;
                }
            } else {
                lastUserID = id;
                lastLoginTime = System.currentTimeMillis();
            }
            // Non-session logins are logged as automatic logins; all others are logged as
            // interactive user logins.
            if (login instanceof BaseUserManager.NonSessionLoginProcessor) {
                SecurityEventLog.AutoLogin.log();
            } else {
                SecurityEventLog.UserLogin.log();
            }
        }
    }
}
