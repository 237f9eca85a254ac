/*
 * Turns the right-hand value of a date condition into a millisecond bound or range, trying
 * absolute dates first and relative periods such as "3d" second. parseDateCondition walks the
 * formats from getDateFormats, falls back to parseRelativeDate, and if neither consumes the value
 * returns a plain SearchCondition with the raw text. Results are DateCondition instances, whose
 * toPhrase writes the condition back as "tag:operator value" text, echoing the typed text for
 * relative dates and reformatting the millis otherwise. Day ends come from MILLIS_DAY for absolute
 * dates and from a client time zone calendar for relative ones.
 */
package com.inet.search.command;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class to parse a condition to a DateCondition
 */
class DateConditionParser
{

  /**
   * Milliseconds of the a day
   */
  private static final long MILLIS_DAY = 1000L * 60L * 60L * 24L;

  /**
   * Parse a string for a DataCondition
   *
   * @param leftOperand left operand
   * @param operator operation
   * @param value right operand
   * @param generic a sortable date string
   * @return the parsed SearchCondition
   */

  static SearchCondition parseDateCondition( String leftOperand, SearchTermOperator operator, String value, boolean generic )
  {
    // The first format that fully parses wins; a partial parse not followed by '-', or an operator
    // not listed below, falls through to the next format.
    List<DateFormat> formats = getDateFormats( generic );
    for( DateFormat format : formats )
    {
      ParsePosition pos = new ParsePosition( 0 );
      Date date = format.parse( value, pos );
      if( date != null )
      {
        long millis = date.getTime();
        int index = pos.getIndex();
        if( index == value.length() )
        {
          // Last millisecond of the parsed day: millis plus 86,400,000 minus 1, so an Equals value
          // matches any time on that day.
          long end = millis + MILLIS_DAY - 1;
          switch( operator )
          {
            case StartsWith :
            case Equals :
              return new DateCondition( leftOperand, SearchTermOperator.BETWEEN, new Long[] {millis, end}, null );
            case GT :
              // GT excludes the whole given day, so the bound is the end of the day.
              return new DateCondition( leftOperand, SearchTermOperator.GT, end, null );
            // GE and LT take the start of the day and LE its end, so each bound includes or
            // excludes the whole day just as GT does.
            case GE :
              return new DateCondition( leftOperand, SearchTermOperator.GE, millis, null );
            case LT :
              return new DateCondition( leftOperand, SearchTermOperator.LT, millis, null );
            case LE :
              return new DateCondition( leftOperand, SearchTermOperator.LE, end, null );
            default :
              break;
          }
        }
        else if( value.charAt( index ) == '-' )
        {
          // pos2 is the same ParsePosition object, moved past the '-' so the second date is parsed
          // from there; the end of its day closes the range.
          ParsePosition pos2 = pos;
          pos2.setIndex( index + 1 );
          Date date2 = format.parse( value, pos2 );
          if( date2 != null )
          {
            long end = date2.getTime() + MILLIS_DAY - 1;
            return new DateCondition( leftOperand, SearchTermOperator.BETWEEN, new Long[] {millis, end}, null );
          }
        }
      }
    }

    // Relative values count back from the start of tomorrow in the client time zone; e.g. "3d"
    // gives midnight two days ago, so Equals covers today and the two days before.
    ParsePosition pos = new ParsePosition( 0 );
    Date date = parseRelativeDate( value, pos );
    if( date != null )
    {
      long millis = date.getTime();
      int index = pos.getIndex();
      if( index == value.length() )
      {
        switch( operator )
        {
          case StartsWith :
          case Equals :
            // Relative Equals ends at the last millisecond of today, while the comparison
            // operators keep the computed start as their single bound.
            long end = getNextDayStart().getTimeInMillis() - 1;
            return new DateCondition( leftOperand, SearchTermOperator.BETWEEN, new Long[] {millis, end}, value );
          case GT :
          case GE :
          case LT :
          case LE :
            return new DateCondition( leftOperand, operator, millis, value );
          default :
            // Any other operator, such as Contains, is treated like Equals.
            end = getNextDayStart().getTimeInMillis() - 1;
            return new DateCondition( leftOperand, SearchTermOperator.BETWEEN, new Long[] {millis, end}, value );
        }
      }
      else
      {
        // The character after the first period is skipped unchecked, then a second period is
        // parsed; e.g. "5d-2d" runs from midnight four days ago to one millisecond before midnight
        // yesterday, covering the days four to two days back.
        ParsePosition pos2 = pos;
        pos2.setIndex( index + 1 );
        Date date2 = parseRelativeDate( value, pos2 );
        if( date2 != null )
        {
          long end = date2.getTime() - 1;
          return new DateCondition( leftOperand, SearchTermOperator.BETWEEN, new Long[] {millis, end}, value );
        }
      }
    }

    // Nothing parsed: the value is kept as text in a plain condition.
    return new SearchCondition( leftOperand, operator, value, true );
  }

  private static List<DateFormat> getDateFormats( boolean generic )
  {
    // Generic values use only the locale-independent yyyy-MM-dd pattern.
    if( generic )
    {
      return Collections.singletonList( createIsoDateFormat() );
    }
    Locale locale = ClientLocale.getThreadLocale();
    ArrayList<DateFormat> formats = new ArrayList<>();
    // short date with time
    addDateFormat( formats, DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, locale ) );
    addDateFormat( formats, DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale ) );
    // medium date with time
    addDateFormat( formats, DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, locale ) );
    addDateFormat( formats, DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT, locale ) );
    // without time
    addDateFormat( formats, DateFormat.getDateInstance( DateFormat.SHORT, locale ) );
    addDateFormat( formats, DateFormat.getDateInstance( DateFormat.MEDIUM, locale ) );
    return formats;
  }

  private static DateFormat createIsoDateFormat()
  {
    return new SimpleDateFormat( "yyyy-MM-dd", Locale.ROOT );
  }

  private static void addDateFormat( ArrayList<DateFormat> formats, DateFormat format )
  {
    formats.add( format );
    if( format instanceof SimpleDateFormat )
    {
      SimpleDateFormat sFormat = (SimpleDateFormat)format;
      String pattern = sFormat.toPattern();
      // Patterns with a two-digit year also get a clone using four digits, e.g. "dd.MM.yy" becomes
      // "dd.MM.yyyy", since inserting "yy" before the first "yy" doubles it; cloning leaves the
      // locale's format untouched.
      if( pattern.indexOf( "yyyy" ) == -1 )
      {
        int index = pattern.indexOf( "yy" );
        if( index != -1 )
        {
          String newPattern = pattern.substring( 0, index ) + "yy" + pattern.substring( index );
          sFormat = (SimpleDateFormat)sFormat.clone();
          sFormat.applyPattern( newPattern );
          formats.add( sFormat );
        }
      }
    }
  }

  @Nonnull
  private static Calendar getNextDayStart()
  {
    // Setting HOUR_OF_DAY to 24 on the lenient default calendar rolls over to the midnight that
    // starts the next day.
    Calendar calendar = Calendar.getInstance( ClientTimezone.getTimeZone() );
    calendar.set( Calendar.SECOND, 0 );
    calendar.set( Calendar.HOUR_OF_DAY, 24 );
    calendar.set( Calendar.MINUTE, 0 );
    calendar.set( Calendar.MILLISECOND, 0 );
    return calendar;
  }

  @Nullable
  private static Date parseRelativeDate( String value, ParsePosition pos )
  {
    NumberFormat nFormat = NumberFormat.getIntegerInstance( ClientLocale.getThreadLocale() );
    Number number = nFormat.parse( value, pos );
    int idx = pos.getIndex();
    // The number must be followed by one period letter, d, m or y, which pos is moved past; any
    // other letter yields null.
    if( number != null && idx < value.length() )
    {
      char period = value.charAt( idx );
      pos.setIndex( idx + 1 );
      // Counting back from tomorrow's midnight makes "1d" the start of today and "1m" midnight of
      // tomorrow's date one month earlier.
      Calendar calendar = getNextDayStart();
      switch( period )
      {
        case 'd' :
          calendar.add( Calendar.DAY_OF_MONTH, -number.intValue() );
          break;
        case 'm' :
          calendar.add( Calendar.MONTH, -number.intValue() );
          break;
        case 'y' :
          calendar.add( Calendar.YEAR, -number.intValue() );
          break;
        default :
          return null;
      }
      return calendar.getTime();
    }
    return null;
  }

  private static class DateCondition extends SearchCondition
  {
    /**
     * Relative value as typed, or null for absolute dates, whose text is rebuilt from the millis.
     */
    private String originalText;

    DateCondition( String leftOperand, SearchTermOperator operator, Object rightOperand, String originalText )
    {
      super( leftOperand, operator, rightOperand, true );
      this.originalText = originalText;
    }

    /**
     * @see com.inet.search.command.SearchCondition#toPhrase(java.lang.StringBuilder,
     *      IndexSearchEngine, boolean)
     */
    @Override
    public void toPhrase( @Nonnull StringBuilder result, @Nonnull IndexSearchEngine<?> engine, boolean generic )
    {
      // Generic phrases use the technical tag name, others the engine tag's display name.
      String tagName = TextSearchCommandBuilder.normalizedTagDisplayName( generic ? getLeftOperand() : engine.getTag( getLeftOperand() ).getDisplayName() );
      result.append( tagName );
      result.append( ':' );
      switch( getOperator() )
      {
        case GT :
          result.append( '>' );
          break;
        case GE :
          result.append( ">=" );
          break;
        case LT :
          result.append( '<' );
          break;
        case LE :
          result.append( "<=" );
          break;
        case Contains :
          result.append( '*' );
          break;
        case BETWEEN :
          break;
        default :
          throw new UnsupportedOperationException( "Operation: " + getOperator() );
      }
      String text;
      if( originalText != null )
      {
        text = originalText;
      }
      else
      {
        // Date-only formatting drops the time part, so a GT bound stored as the end of a day
        // prints as that same day.
        DateFormat format = generic ? createIsoDateFormat() : DateFormat.getDateInstance( DateFormat.SHORT, ClientLocale.getThreadLocale() );
        switch( getOperator() )
        {
          case GT :
          case GE :
          case LT :
          case LE :
            text = format.format( (Long)getRightOperand() );
            break;
          case BETWEEN :
            Object[] range = (Object[])getRightOperand();
            long startValue = (long)range[0];
            long endValue = (long)range[1];
            // A range of exactly one day, as an absolute Equals produces, prints as a single date;
            // longer ranges print as start-end.
            if( startValue + MILLIS_DAY - 1 == endValue )
            {
              text = format.format( startValue );
            }
            else
            {
              text = format.format( startValue ) + '-' + format.format( endValue );
            }
            break;
          default :
            throw new UnsupportedOperationException( "Operation: " + getOperator() );
        }
      }
      result.append( text );
    }
  }
}
