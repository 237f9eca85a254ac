/*
 * Renders a date-time field stored as epoch milliseconds as a medium-length localized date and
 * time. The value is converted to the client's time zone and formatted in the client's locale, and
 * empty or unrenderable values yield null.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

public class DateTimeTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "fieldtype_date_time";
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
            // The instant is shifted into the client zone before formatting, so the printed
            // wall-clock fields are the client's local ones rather than the server's.
            LocalDateTime localDateTime = LocalDateTime.ofInstant( Instant.ofEpochMilli( localValue ), localZone );
            DateTimeFormatter dateFormat = DateTimeFormatter.ofLocalizedDateTime( FormatStyle.MEDIUM ).withLocale( ClientLocale.getThreadLocale() ).withZone( localZone );
            return dateFormat.format( localDateTime );
        }
        catch( Exception ex )
        {
            // ignore
        }
        // Any exception in parsing or formatting, such as one from non-numeric text, ends here and
        // yields null.
        return null;
    }

}
