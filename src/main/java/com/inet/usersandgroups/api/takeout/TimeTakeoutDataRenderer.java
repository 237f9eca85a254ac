/*
 * Renders a time field stored as epoch milliseconds as a medium-length localized time of day in
 * the client's time zone and locale. Unlike the date renderers, a value that cannot be parsed or
 * formatted is returned as stored.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

/**
 * {@link TakeoutDataRenderer} for the FieldType "Time".
 */
public class TimeTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "fieldtype_time";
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
            long localValue = Long.parseLong( fieldValue.getValue() );
            ZoneId localZone = ClientTimezone.getTimeZone().toZoneId();
            // Only the time of day in the client zone is kept, so the date part is dropped. With a
            // UTC client zone, "3600000" renders as one o'clock in the morning in the locale's
            // medium time style.
            LocalTime localTime = LocalTime.ofInstant( Instant.ofEpochMilli( localValue ), localZone );
            DateTimeFormatter dateFormat = DateTimeFormatter.ofLocalizedTime( FormatStyle.MEDIUM ).withLocale( ClientLocale.getThreadLocale() ).withZone( localZone );
            return dateFormat.format( localTime );
        }
        catch( Exception ex )
        {
            // not a timestamp, return the raw value
        }
        // Reached after any exception, so non-numeric text is shown unchanged instead of null.
        return fieldValue.getValue();
    }

}
