package com.inet.field.fieldtypes;

import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default FieldType for Time format.
 *
 */
public class FieldTypeTime extends FieldType<String>
{


  /**
   * @param key of the field
   * @param displayname the name of the field
   */
  public FieldTypeTime( String key, Supplier<String> displayname )
  {
    super( key, displayname );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable String getDisplayValue( @Nullable String value )
  {
    return StringFunctions.stringValueOf( value );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SearchTag createSearchTag( Supplier<String> labelProvider, @Nonnull FieldTypeFactory fieldTypeFactory )
  {
    return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( getKey(),
                                                                              SearchDataType.String,
                                                                              true,
                                                                              TextSearchTokenizer.DEFAULT,
                                                                              DEFAULT_SEARCH_PRIO,
                                                                              labelProvider,
                                                                              true ) );
  }
  
  /**
   * Formats the given durationMs into a format hh:mm
   * 
   * @param durationMs duration in millis max. 24h
   * @return formatted duration
   * @throws IllegalArgumentException if given durationMs is negative or 24h or more
   */
  public static String fromDurationMs( long durationMs )
  {
    // Valid range is 0 to 86,399,999 ms. Exactly 24 hours, 86,400,000 ms, is rejected.
    if( durationMs >= 24 * 60L * 60L * 1000L || durationMs < 0 )
    {
      throw new IllegalArgumentException( durationMs + " seems to represent a date, can only pass time duration from 0 to 24h." );
    }
    // Example: 5,430,000 ms gives 1 hour, and the remaining 1,830,000 ms give 30 minutes, so the
    // result is "01:30". Seconds are cut off, not rounded.
    long hours = durationMs / (60L * 60L * 1000L);
    long minutes = (durationMs % (60L * 60L * 1000L)) / (60L * 1000L);
    // The "00" pattern pads each part to two digits, so 5 minutes reads "05".
    return new DecimalFormat( "00" ).format( hours ) + ":" + new DecimalFormat( "00" ).format( minutes );
  }

  /**
   * Returns a formatted time string.
   * 
   * @param millis milliseconds since 1970
   * @return a time string in format hh:mm
   */
  public static String fromMillisSince1970( long millis )
  {
    // Formats in the JVM default time zone, so the same millis give different results across
    // zones; 0 yields "00:00" only in UTC. A new formatter is made per call because
    // SimpleDateFormat must not be shared between threads.
    return new SimpleDateFormat( "HH:mm" ).format( new Date( millis ) );
  }

  /**
   * @param key of the field
   * @return fieldtype without searchtag functionality
   */
  public static FieldTypeTime withoutSearchtag( String key )
  {
    return new FieldTypeTime( key, () -> null )
    {

      @Override
      public SearchTag createSearchTag( Supplier<String> displayname, FieldTypeFactory fieldTypeFactory )
      {
        return null;
      }

    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable String valueOf( @Nullable String value )
  {
    // The stored string is returned unchanged; it is not checked against the hh:mm format.
    return value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<FieldOperator> getSupportedOperators()
  {
    return Set.of( FieldOperator.EQUALS,
                   FieldOperator.EQUALS_NOT,
                   FieldOperator.LESS_THAN,
                   FieldOperator.GREATER_THAN,
                   FieldOperator.GREATER_OR_EQUAL,
                   FieldOperator.LESS_OR_EQUAL,
                   FieldOperator.IS_NOT_EMPTY );
  }
}
