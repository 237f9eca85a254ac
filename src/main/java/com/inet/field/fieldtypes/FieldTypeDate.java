package com.inet.field.fieldtypes;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.text.DateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Implementation for field type with long values representing a timestamp
 * @see FieldType
 */
public class FieldTypeDate extends FieldType<Long>
{

    private boolean dateWithTime;

    /**
     * <p>
     * Constructor for FieldTypeDate.
     * </p>
     * 
     * @param key the key of the field type
     * @param displayname a function that provides the label of the field
     * @param isDateWithTime true if the value is displayed as date including time, false for the date only
     */
    public FieldTypeDate( String key, Supplier<String> displayname, boolean isDateWithTime )
    {
        super( key, displayname );
        this.dateWithTime = isDateWithTime;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public String getDisplayValue( @Nullable Long value )
    {
        if( value == null )
        {
            return null;
        }
        DateFormat format;
        if( dateWithTime )
        {
            format = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, ClientLocale.getThreadLocale() );
        }
        else
        {
            format = DateFormat.getDateInstance( DateFormat.MEDIUM, ClientLocale.getThreadLocale() );
        }
        format.setTimeZone( ClientTimezone.getTimeZone() );
        // With time zone, the value is formatted as a plain instant in the client's time zone.
        if( withTimezone() )
        {
            return format.format( new Date( value ) );
        }

        // interpret the timestamp as UTC local time and shift it by the client time zone offset in full hours
        LocalDateTime ldt = LocalDateTime.ofInstant( Instant.ofEpochMilli( value ), ZoneOffset.UTC );
        // Only reached when a subclass returns false from withTimezone. The offset at that instant
        // is cut to whole hours by integer division: -12600000 ms (-3:30) gives -3, so half-hour
        // zones lose their minutes. Milliseconds are dropped by toEpochSecond.
        return format.format( new Date( ldt.toEpochSecond( ZoneOffset.ofHours( ClientTimezone.getTimeZone()
                                                                                              .getOffset( value )
                                                                                / 3600
                                                                                / 1000 ) )
                                        * 1000L ) );
    }

    /** {@inheritDoc} */
    @Override
    protected SearchTag createSearchTag( Supplier<String> displayname )
    {
        return new SearchTag( getKey(), SearchDataType.Date, true, TextSearchTokenizer.DEFAULT, DEFAULT_SEARCH_PRIO, displayname,
                              true );
    }

    /**
     * Whether the timestamps are used with time zone, so no conversion between client and persisted date is done.
     *
     * @return true in this implementation
     */
    public boolean withTimezone()
    {
        // A subclass returning false switches display and both conversions below to storing the
        // client's wall time as UTC.
        return true;
    }

    /**
     * Converting from the timestamp as it is provided by the client into the timestamp that should be persisted.
     *
     * @param dateTimestamp the timestamp to convert
     * @return the converted timestamp
     */
    @Nullable
    public Long clientDateToPersistedDate( @Nullable Long dateTimestamp )
    {
        if( dateTimestamp == null )
        {
            return dateTimestamp;
        }
        if( withTimezone() )
        {
            return dateTimestamp;
        }
        ZoneId clientZone = ClientTimezone.getTimeZone().toZoneId();
        // With a client zone of +02:00, an instant showing 10:00 locally is stored as 10:00 UTC,
        // so the value grows by two hours.
        return LocalDateTime.ofInstant( Instant.ofEpochMilli( dateTimestamp ), clientZone )
                                              // the local date time of the client is stored as UTC
                                              .toInstant( ZoneOffset.UTC ).toEpochMilli();
    }

    /**
     * Converting from the timestamp as it was provided in persisted context into the timestamp that is used on the client side.
     *
     * @param dateTimestamp the timestamp to convert
     * @return the converted timestamp
     */
    @Nullable
    public Long persistedDateToClientDate( @Nullable Long dateTimestamp )
    {
        if( dateTimestamp == null )
        {
            return dateTimestamp;
        }
        if( withTimezone() )
        {
            return dateTimestamp;
        }

        // Inverse of clientDateToPersistedDate. In an overlap, ofLocal with a null preference
        // takes the earlier offset; a time in a gap is shifted later. Milliseconds are truncated.
        return ZonedDateTime.ofLocal( LocalDateTime.ofInstant( Instant.ofEpochMilli( dateTimestamp ),
                                                                                       ZoneOffset.UTC ),
                                                              ClientTimezone.getTimeZone().toZoneId(),
                                                              null )
                                                    .toEpochSecond()
                                      * 1000;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public String asString( @Nullable Long value )
    {
        // The string form is the client timestamp, so asString and valueOf round-trip through the
        // two conversions.
        return StringFunctions.stringValueOf( persistedDateToClientDate( value ) );
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public Long valueOf( @Nullable String value )
    {
        if( StringFunctions.isEmpty( value ) )
        {
            return null;
        }
        try
        {
            // Only epoch millisecond numbers are parsed; formatted dates cause
            // NumberFormatException and become null after a warning.
            return clientDateToPersistedDate( Long.valueOf( value ) );
        }
        catch( NumberFormatException e )
        {
            LogManager.getApplicationLogger().warn( e );
            return null;
        }
    }

    /**
     * Create a type without search tag.
     * 
     * @param key the key of the field type
     * @param isDateWithTime true if the value is displayed as date including time, false for the date only
     * @return a type object without search
     */
    public static FieldTypeDate withoutSearchtag( String key, boolean isDateWithTime )
    {
        return new FieldTypeDate( key, () -> null, isDateWithTime )
        {
            @Override
            protected SearchTag createSearchTag( Supplier<String> displayname )
            {
                return null;
            }
        };
    }

    /**
     * Gets the dateWithTime.
     *
     * @return the dateWithTime
     */
    public boolean isDateWithTime()
    {
        return dateWithTime;
    }

}
