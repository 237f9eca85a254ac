package com.inet.authentication.stayloggedin;

import com.inet.authentication.base.LoginApiAccessor;
import com.inet.usersandgroups.api.takeout.TakeoutData;
import com.inet.usersandgroups.api.takeout.TakeoutDataEntry;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.takeout.TextTakeoutDataEntry;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Implementation of the {@link TakeoutDataProvider} for the stay logged in data of a user account: the name of the
 * login that the user stays logged in with. The hash of the cookie's token is not exported.
 */
public class StayLoggedInDataProvider implements TakeoutDataProvider
{

    private static final int PRIORITY = 40;

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TakeoutData> getTakeoutData( @Nonnull UserAccount userAccount )
    {
        // The field holds "name:hash"; the name may itself contain ':', so the hash starts after the last one.
        String stored = userAccount.getValue( StayLoggedInField.INSTANCE );
        if( stored == null )
        {
            return null;
        }
        String loginName = stored.substring( 0, stored.lastIndexOf( ':' ) );
        List<TakeoutDataEntry> entries = Collections.singletonList( new TextTakeoutDataEntry( LoginApiAccessor.I18N.getMsg( "stayloggedin.takeout.login" ), loginName ) );
        return Collections.singletonList( new TakeoutData( LoginApiAccessor.I18N.getMsg( "stayloggedin.takeout.name" ), entries, PRIORITY ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return PRIORITY;
    }

}
