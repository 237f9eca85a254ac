/*
 * Builds the logins section of a user's takeout. Each login setting of the account is matched
 * against the registered authentication descriptions, and each match adds a text entry that pairs
 * the method's display name with the login ID. All entries go into one TakeoutData with a
 * localized title, no icon and priority 41, which matches getPriority.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.authentication.base.LoginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Implementation of the {@link TakeoutDataProvider} for users data login account.
 */
public class LoginsTakeoutDataProvider implements TakeoutDataProvider
{

    @Override
    public List<TakeoutData> getTakeoutData( @Nonnull UserAccount userAccount )
    {
        List<LoginSettings> loginSettings = userAccount.getLoginSettings();
        List<TakeoutDataEntry> entries = new ArrayList<>();
        for (LoginSettings loginSetting : loginSettings) {
            String loginSource = loginSetting.getLoginSource();
            String displayName = null;
            // The first description that matches ends the search, and the descriptions are fetched
            // again for each login setting.
            for (AuthenticationDescription authenticationDescription : LoginManager.getAllAuthenticationDescriptions()) {
                // Special case for system: LoginSource = "system" matches the system authentication provider
                if ("system".equals(loginSource) && authenticationDescription.getProvider() instanceof SystemAuthenticationProvider)
                {
                    displayName = authenticationDescription.getDisplayName();
                    break;
                }
                if (Objects.equals(loginSource, authenticationDescription.getName()))
                {
                    displayName = authenticationDescription.getDisplayName();
                    break;
                }
            }
            // Logins whose source matches no description are left out, so the section may have no
            // entries but is still returned.
            if (displayName != null)
            {
                String loginId = loginSetting.getLoginID();
                entries.add(new TextTakeoutDataEntry(displayName, loginId));
            }
        }
        // Entries keep the order of the account's login settings.
        return Collections.singletonList( new TakeoutData( UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.logins.name" ), null, entries, 41 ) );
    }

    @Override
    public int getPriority()
    {
        // Must stay equal to the priority passed to the TakeoutData above.
        return 41;
    }

}
