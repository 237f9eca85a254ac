package com.inet.usersandgroups.api.takeout;

import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface for a provider that makes data available to be iterated over for a possible takeout. Returned data will
 * be transmitted to the client as JSON, and should as such follow certain guidelines.
 *
 */
public interface TakeoutDataProvider
{

    /**
     * Create data for possible takeout for the given {@link UserAccount}.
     * 
     * @param userAccount
     *            that can should be iterated over.
     * @return List of possible takeout data entries.
     */
    @Nullable
    public List<TakeoutData> getTakeoutData( @Nonnull UserAccount userAccount );

    /**
     * @return the {@link TakeoutData} entries priority; {@link TakeoutData} entries with a higher priority will appear
     *         further towards the front than entries with a lower priority
     */
    public int getPriority();

}
