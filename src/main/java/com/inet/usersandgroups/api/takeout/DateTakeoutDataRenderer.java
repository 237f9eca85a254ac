/*
 * Renders a date field stored as epoch milliseconds as a medium-length date in the client's locale
 * and time zone. Empty values, and values that cannot be parsed or formatted, yield null.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.text.DateFormat;
import java.util.Date;

/**
 * {@link TakeoutDataRenderer} for the FieldType "Date".
 */
public class DateTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "fieldtype_date";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String render( FieldValue fieldValue )
    {
        if( StringFunctions.isEmpty( fieldValue.getValue() ) )
        {
            return null;
        }
        try
        {
            DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM, ClientLocale.getThreadLocale() );
            // The time zone decides the calendar day: "0" is 1 January 1970 in UTC but 31 December
            // 1969 in any zone behind UTC.
            dateFormat.setTimeZone( ClientTimezone.getTimeZone() );
            return dateFormat.format( new Date( Long.parseLong( fieldValue.getValue() ) ) );
        }
        catch( Exception ex )
        {
            // ignore
        }
        // Any exception, including one from a non-numeric value, falls through to null.
        return null;
    }

}
