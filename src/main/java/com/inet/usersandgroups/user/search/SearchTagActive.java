package com.inet.usersandgroups.user.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.CollectionSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;

import javax.annotation.Nonnull;

/**
 * The search tag whether a user account is active.
 */
public class SearchTagActive extends SearchTag
{
    /**
     * Internal key.
     */
    public static final String KEY = "active";

    /**
     * Standard constructor.
     */
    public SearchTagActive()
    {
        super( KEY, SearchDataType.String, false, new CollectionSearchTokenizer(), 90, () -> UsersAndGroups.getFieldDisplayName( KEY ), false );
    }

    /**
     * The indexed value of the active state.
     *
     * @param active whether the account is active
     * @return the value as it is indexed
     */
    @Nonnull
    public static String valueAsString( boolean active )
    {
        return Boolean.toString( active );
    }
}
