/*
 * Provides a date-typed search tag for a user's last access time, whose display text shows a
 * localized unknown message instead of a date when the stored value is zero.
 */
package com.inet.usersandgroups.user.search;

import com.inet.http.servlet.ClientLocale;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.UsersAndGroups;

import javax.annotation.Nonnull;

public class SearchTagLastAccess extends SearchTag
{
    /**
     * Internal key.
     */
    public static final String KEY = "lastaccess";

    /**
     * Standard constructor.
     */
    public SearchTagLastAccess()
    {
        // The display name is passed as a supplier keyed by the same constant, so it is looked up
        // when called.
        super( KEY, SearchDataType.Date, false, 100, () -> UsersAndGroups.getFieldDisplayName( KEY ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getDisplayValue( Object value )
    {
        // The value must be a Long, or the cast throws; null and nonzero values fall through to
        // the default date display.
        if( value != null && ((Long)value).longValue() == 0 )
        {
            return UsersAndGroups.MSG.getMsg( ClientLocale.getThreadLocale(), "field.lastaccess.unknown" );
        }
        return super.getDisplayValue( value );
    }
}
