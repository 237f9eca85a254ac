package com.inet.usersandgroups.user.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.CollectionSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * The search tag of the logins of a user account. Its value is the collection of the tokens of all logins, see
 * {@link #settingsAsToken(String, String)}.
 */
public class SearchTagLoginSettings extends SearchTag
{
    /**
     * Internal key.
     */
    public static final String KEY = "loginsettings";

    /**
     * Standard constructor.
     */
    public SearchTagLoginSettings()
    {
        super( KEY, SearchDataType.String, false, new CollectionSearchTokenizer(), 80, () -> UsersAndGroups.getFieldDisplayName( KEY ), false );
    }

    /**
     * The token of a login as it is indexed: the login source and the login ID regardless of case.
     *
     * @param loginSource the login source
     * @param loginID the login ID
     * @return the token
     */
    @Nonnull
    public static String settingsAsToken( @Nonnull String loginSource, @Nonnull String loginID )
    {
        return loginSource + ':' + loginID.toLowerCase( Locale.ROOT );
    }
}
