package com.inet.search;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.SuggestedTag;
import com.inet.search.index.TagIndex;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A searchable tag.
 */
public class SearchTag implements SuggestedTag {

  /**
   * The tag name alone is the identity: equals and hashCode use nothing else.
   */
  @Nonnull
  private final String          tag;

  /**
   * May be null only for data types other than String, ID and StringMap; the full constructor
   * enforces this.
   */
  private SearchTokenizer       tokenizer;

  @Nonnull
  private SearchDataType        dataType;

  private int                   priority;

  @Nonnull
  private final Supplier<String> displayName;

  private boolean               includeInTextSearch;

  private boolean               supportsNullValues;

  /**
   * Constructor for SearchTag with type String.
   *
   * @param tag A tag, e.g. "admin" for all full text searches with
   *            admin (but not for searches like admin:user which consist of two tags)
   * @param priority priority when displaying tags - tags with higher priority are listed first.
   */
  public SearchTag( @Nonnull String tag, int priority )
  {
    // Gives type String, null values allowed, the display name equal to the tag, and no part in
    // free text search.
    this( tag, TextSearchTokenizer.DEFAULT, priority );
  }

  /**
   * Constructor for SearchTag with type String.
   *
   * @param tag A tag, e.g. "admin" for all full text searches with
   *            admin (but not for searches like admin:user which consist of two tags)
   * @param tokenizer the tokenizer to transform the values of this tag into searchable tokens
   * @param priority priority when displaying tags - tags with higher priority are listed first.
   */
  public SearchTag( @Nonnull String tag, @Nonnull SearchTokenizer tokenizer, int priority )
  {
    // Constructors without a display name supplier pass false here, so such tags are left out of
    // free text search; those with a supplier pass true.
    this( tag, SearchDataType.String, true, tokenizer, priority, () -> tag, false );
  }

  /**
   * Constructor for SearchTag without tokenizer.
   *
   * @param tag A tag, e.g. "admin", "name" or "size"
   * @param dataType a SearchDataType
   * @param supportsNullValues true if null is a valid value for this tag
   * @param priority priority when displaying tags - tags with higher priority are listed first.
   */
  public SearchTag( @Nonnull String tag, @Nonnull SearchDataType dataType, boolean supportsNullValues, int priority )
  {
    // A null tokenizer makes the full constructor throw NullPointerException when dataType is
    // String, ID or StringMap.
    this( tag, dataType, supportsNullValues, null, priority, () -> tag, false );
  }

  /**
   * Constructor for SearchTag.
   *
   * @param tag A tag, e.g. "admin", "name" or "size"
   * @param dataType a SearchDataType
   * @param supportsNullValues true if null is a valid value for this tag
   * @param tokenizer the tokenizer to transform the values of this tag into searchable tokens
   * @param priority priority when displaying tags - tags with higher priority are listed first.
   */
  public SearchTag( @Nonnull String tag, @Nonnull SearchDataType dataType, boolean supportsNullValues, @Nonnull SearchTokenizer tokenizer, int priority )
  {
    this( tag, dataType, supportsNullValues, tokenizer, priority, () -> tag, false );
  }

  /**
   * Constructor for SearchTag with type String.
   *
   * @param tag A tag, e.g. "admin" for all full text searches with
   *            admin (but not for searches like admin:user which consist of two tags)
   * @param priority priority when displaying tags - tags with higher priority are listed first.
   * @param displayName provider for a name to be displayed on the GUI e.g. in a suggested values list
   */
  public SearchTag( @Nonnull String tag, int priority, @Nonnull Supplier<String> displayName )
  {
    // Unlike the overloads without a display name, this tag takes part in free text search.
    this( tag, SearchDataType.String, true, TextSearchTokenizer.DEFAULT, priority, displayName, true );
  }

  /**
   * Constructor for SearchTag with type String.
   *
   * @param tag A tag, e.g. "admin" for all full text searches with
   *            admin (but not for searches like admin:user which consist of two tags)
   * @param tokenizer the tokenizer to transform the values of this tag into searchable tokens
   * @param priority priority when displaying tags - tags with higher priority are listed first.
   * @param displayName provider for a name to be displayed on the GUI e.g. in a suggested values list
   */
  public SearchTag( @Nonnull String tag, @Nonnull SearchTokenizer tokenizer, int priority, @Nonnull Supplier<String> displayName )
  {
    this( tag, SearchDataType.String, true, tokenizer, priority, displayName, true );
  }

  /**
   * Constructor for SearchTag without tokenizer.
   *
   * @param tag A tag, e.g. "admin", "name" or "size"
   * @param dataType a SearchDataType
   * @param supportsNullValues true if null is a valid value for this tag
   * @param priority priority when displaying tags - tags with higher priority are listed first.
   * @param displayName provider for a name to be displayed on the GUI e.g. in a suggested values list
   */
  public SearchTag( @Nonnull String tag, @Nonnull SearchDataType dataType, boolean supportsNullValues, int priority, @Nonnull Supplier<String> displayName )
  {
    this( tag, dataType, supportsNullValues, null, priority, displayName, true );
  }

  /**
   * Constructor with all tag values, but SearchTag is normally constructed with {@link #SearchTag(String, int)} or 
   * {@link #SearchTag(String, SearchTokenizer, int)}.
   *
   * @param tag A tag, e.g. "admin", "name" or "size"
   * @param dataType a SearchDataType
   * @param supportsNullValues true if null is a valid value for this tag
   * @param tokenizer the tokenizer to transform the values of this tag into searchable tokens
   * @param priority priority when displaying tags - tags with higher priority are listed first.
   * @param displayName provider for a name to be displayed on the GUI e.g. in a suggested values list
   * @param includeInTextSearch true if this tag is taken into account when there is a general search without key
   *        (a free text search)
   */
  public SearchTag( @Nonnull String tag,
                    @Nonnull SearchDataType dataType,
                    boolean supportsNullValues,
                    SearchTokenizer tokenizer,
                    int priority,
                    @Nonnull Supplier<String> displayName,
                    boolean includeInTextSearch )
  {
    this.tag = tag;
    this.displayName = displayName;
    this.priority = priority;
    this.includeInTextSearch = includeInTextSearch;
    this.tokenizer = tokenizer;
    this.dataType = dataType;
    this.supportsNullValues = supportsNullValues;
    // String, ID and StringMap values are split into tokens, for example by getDisplayValue for
    // StringMap, so these types need a tokenizer; other types may go without one.
    switch( dataType ) {
      case String:
      case ID:
      case StringMap:
        Objects.requireNonNull( tokenizer, "tokenizer can't be null" );
        break;
      default:
        break;
    }
  }

  @Override
  public final @Nonnull String getTag()
  {
    return tag;
  }

  /**
   * Returns theTokenizer instance named tokenizer.
   *
   * @return the tokenizer
   */
  public final SearchTokenizer getTokenizer()
  {
    return tokenizer;
  }

  @Override
  public final @Nonnull SearchDataType getDataType()
  {
    return dataType;
  }

  /**
   * @return a flag to show if null values are allowed for this tag
   */
  public final boolean supportsNullValues()
  {
    return supportsNullValues;
  }

  /**
   * Attention: If this tag is a map, it must be returned here. This map is shown to the customers as a dropdown in the
   * search. This map must be improved in performance. The best is to cache the map.
   *
   * @return the mapping for this tag, default empty map
   */
  public @Nonnull Map<? extends Comparable<?>, String> getMapData()
  {
    // StringMap and IntegerMap tags must override this. With the empty default a StringMap value
    // shows only when showAlsoNonMapValues is true, and an IntegerMap value shows as an empty
    // string.
    return Collections.emptyMap();
  }

  @Override
  public int getPriority()
  {
    return priority;
  }

  @Override
  public final @Nonnull String getDisplayName()
  {
    // The supplier is asked on every call; the result is not cached.
    return displayName.get();
  }

  /**
   * Converts a value into a human able string. Per default returns {@code toString()} for all
   * values except for <li>{@link SearchDataType#StringMap} and {@link SearchDataType#IntegerMap}, which return display
   * names from a mapping</li> <li>{@link SearchDataType#Date}, which returns a date in the client's locale and time
   * zone</li> <br>
   * <br>
   * Note: Simple tags with map contents, e.g. protocol:active, only have one mapping key in a single value.
   * This mapping key can be displayed directly. Complex tags like e.g. "size" have a mapping for every data field,
   * e.g. 1:Files and 2:Folder, with values abstracted from the logic to search. The value in the search field
   * is "size:1" or "size:2" but not "size:files" or "size:folder".
   *
   * @param value to display on screen
   * @return display string for value on screen, empty string if no value was supplied
   */
  public @Nonnull String getDisplayValue( Object value )
  {
    // Null gives an empty string for every data type.
    if( value == null ) {
      return "";
    }
    switch( dataType ) {
      case StringMap: {
        Map mapData = getMapData();
        StringBuilder builder = new StringBuilder();
        // Each token is looked up in the map. With map {"1"->"Files", "2"->"Folder"} and tokens
        // "1" and "3" the result is "Files", or "Files, 3" when showAlsoNonMapValues is true.
        for( String token : tokenizer.tokens( value, SearchTokenizer.SEARCH ) ) {
          String text = (String)mapData.get( token );
          if( text == null ) {
            if( showAlsoNonMapValues() ) {
              text = token;
            } else {
              continue;
            }
          }
          // The separator goes only between texts actually written, so skipped tokens leave no
          // stray commas.
          if( builder.length() > 0 ) {
            builder.append( ", " );
          }
          builder.append( text );
        }
        return builder.toString();
      }
      case IntegerMap: {
        // The whole value is the lookup key, so its type must match the map keys; an Integer 1
        // does not find a key stored as the string "1".
        return getMapData().getOrDefault( value, "" );
      }
      case Date: {
        // A new DateFormat per call, because DateFormat is not thread-safe. format accepts only a
        // Date or a Number and throws IllegalArgumentException for anything else.
        DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, ClientLocale.getThreadLocale() );
        dateFormat.setTimeZone( ClientTimezone.getTimeZone() );
        return dateFormat.format( value );
      }
      default:
        return value.toString();
    }
  }

  @Override
  public boolean isSuggestedTag()
  {
    // Both the tag's own flag and isTextSearchEnabled must be true.
    return includeInTextSearch && isTextSearchEnabled();
  }

  /**
   * Whether to show the comparison sign (equal, unequal, greater - smaller) in the user interface. Certain fields, like
   * a boolean flag, have no comparison sign in the field. An option can be taken directly via a drop-down list. In this
   * case, the {@link #getMapData()} values are transferred to the search field instead of the map keys.
   *
   * <ul>
   * <li>false (default) - The user does not have to enter the comparison sign.</li>
   * <li>true - Show field as comparison sign field with suggested values for the field. Selection of a suggested value
   * enters the comparison and the value. The object {@link SuggestedValue} type has to be {@link SuggestedValue.SuggestedValueType#VALUE}.</li>
   * </ul>
   *
   * @return true display the tag with comparison sign and get the values from the property {@link #getMapData()}
   *
   */
  public boolean useDisplaynamesForComparisonSign()
  {
    return false;
  }

  /**
   * If map values are used, also values not in the map are displayed.
   * <ul>
   * <li>true - display all values
   * <li>false(default) - don't display values not in the map
   * </ul>
   *
   * @return true to show map values and also values not contained in the map
   */
  public boolean showAlsoNonMapValues()
  {
    return false;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( !(obj instanceof SearchTag) ) {
      return false;
    }
    // Subclass instances with the same tag name are equal to each other and to a plain SearchTag;
    // null fails the instanceof check.
    return tag.equals( ((SearchTag)obj).tag );
  }

  @Override
  public int hashCode()
  {
    return tag.hashCode();
  }

  /**
   * Method to easily create a TagIndex.
   *
   * @param <ID> the class of IDs of the searchable objects in the index
   * @param persistence To load and store the index from a persisted storage
   * @return the Tag index
   * @throws IOException in case of error
   */
  protected <ID> TagIndex<ID> createTagIndex( SearchIndexPersistence<ID> persistence ) throws IOException
  {
    // Subclasses override this to supply their own index type; the default lets the persistence
    // create it from this tag.
    return persistence.createTag( this );
  }

  /**
   * Checks whether a phrase is contained in a value of this tag.<br>
   * By default a string value is normalized and checked for the phrase; any other non-null value matches.
   * Subclasses can use more sophisticated checks.
   * 
   * @param normalizePhrase to search in value for this tag, normalized
   * @param val the value for the phrase in this tag
   * @return true if the phrase is in the given val for this tag
   */
  public boolean isPhraseContainsIn( @Nonnull String normalizePhrase, @Nullable Object val )
  {
    // Only the value is normalized here; the caller must pass a phrase that is already normalized.
    if( val instanceof String ) {
      return PhraseSearchExpression.normalize( (String)val ).contains( normalizePhrase );
    }
    // A non-string value that is not null always matches, whatever the phrase.
    return val != null;
  }

  /**
   * Set to not include a tag in the general text search.<br>
   * This tag will then only be searched when it is used directly.<br>
   * This can be used for fields that are slow to search.
   * 
   * @param includeInTextSearch true to include this tag in the general text search
   */
  public void setIncludeInTextSearch( boolean includeInTextSearch )
  {
    this.includeInTextSearch = includeInTextSearch;
  }

  /**
   * This method is used to change the SearchTermOperator (for example != or <>) to an SearchExpression of the entire result.
   * By default, != and <> are solved by returning all values minus the searched values.
   * If this tag uses a map or alias, then it is better to calculate directly here.
   *
   * @param operator the caller searchTermOperator, can be null
   * @return true if the SubtractSearchExpression should be used to build the result
   */
  public boolean useSubtractSearchExpression( SearchCondition.@Nullable SearchTermOperator operator )
  {
    // True only for Unequals on a String tag; a null operator, any other operator or any other
    // type gives false.
    return operator == SearchCondition.SearchTermOperator.Unequals && dataType == SearchDataType.String;
  }
}
