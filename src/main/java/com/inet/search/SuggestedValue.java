package com.inet.search;

import com.inet.lib.i18n.DisplayableKey;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Object for supported suggested keys or values
 */
public class SuggestedValue implements DisplayableKey<String>, Comparable<SuggestedValue> {

  /**
   * Types of "suggested value". A field is used if the value is not separated by ":". E.g.,booleanflag:. A value is all
   * strings after the first ":". E.g., name:key1:value  -> value is the suggested keys value. A value is
   * {@link SearchDataType#StringMap} or {@link SearchDataType#IntegerMap}.
   */
  public enum SuggestedValueType {
    /** A suggested field to search the key in the value of name */
    FIELD,
    /** A "keyword" in the value e.g. "state:inactive" here "state" including ":" is a "keyword" */
    FIELDVALUE,
    /** A value a key of a suggested field e.g. "state:inactive" here "inactive" is a "VALUE" */
    VALUE
  }

  @Nonnull
  private SuggestedValueType type;
  @Nonnull
  private String displayName;
  @Nonnull
  private String key;
  @Nonnull
  private SearchDataType dataType;
  private String         tag;

  /**
   * Creates a new SuggestedValue.
   *
   * @param displayName the name of the value, also used as key, never null
   * @param type the type of the suggested value
   * @param dataType the {@link SearchDataType} of the key of this value
   * @param tag the tag name this value belongs to
   */
  public SuggestedValue( @Nonnull String displayName, @Nonnull SuggestedValueType type, @Nonnull SearchDataType dataType, String tag )
  {
    // The display name also serves as the key, so it gets the same prefix as below.
    this( displayName, displayName, type, dataType, tag );
  }

  /**
   * Creates a new SuggestedValue.
   *
   * @param displayName the name of the value which is shown, never null
   * @param key the value which is used to query, never null
   * @param type the type of the suggested value
   * @param dataType the {@link SearchDataType} of the key of this values 
   * @param tag the tag name this value belongs to
   */
  public SuggestedValue( @Nonnull String displayName, @Nonnull String key, @Nonnull SuggestedValueType type, @Nonnull SearchDataType dataType, String tag )
  {
    this.type = Objects.requireNonNull( type );
    this.displayName = Objects.requireNonNull( displayName );
    // The stored key carries a prefix: FIELD with "name" gives "field:name:", FIELDVALUE or VALUE
    // gives "value:name". getKey, equals and compareTo all see this prefixed form.
    this.key = type == SuggestedValueType.FIELD ? ("field:" + key + ":") : ("value:" + key);
    this.dataType = Objects.requireNonNull( dataType );
    // The tag is not checked and may be null, as getTag documents.
    this.tag = tag;
  }

  /**
   * This type of suggested value.
   *
   * @return a {@link SuggestedValueType}
   */
  public @Nonnull SuggestedValueType getType()
  {
    return type;
  }

  /**
   * The data type of the key of this value.
   *
   * @return a {@link SearchDataType}
   */
  public @Nonnull SearchDataType getDataType()
  {
    return dataType;
  }

  /**
   * Whether this value is a field.
   *
   * @return true if is field or false for a value
   */
  @Deprecated(forRemoval = true)
  public boolean isField()
  {
    // This relies on the prefix set in the constructor.
    return key.startsWith( "field:" );
  }

  @Override
  public @Nonnull String getKey()
  {
    return key;
  }

  @Override
  public @Nonnull String getDisplayName()
  {
    return displayName;
  }

  /**
   * The tag for this value. Not every value has a tag.
   *
   * @return the tag name or null
   */
  public @Nullable String getTag()
  {
    return tag;
  }

  @Override
  public int compareTo( SuggestedValue o )
  {
    // The order follows the enum declaration, FIELD, FIELDVALUE, VALUE, then the prefixed key
    // ignoring case. Keys differing only in case compare as 0 but are not equal.
    int oResult = type.compareTo( o.type );
    if( oResult == 0 ) {
      oResult = key.compareToIgnoreCase( o.key );
    }
    return oResult;
  }

  @Override
  public int hashCode()
  {
    // Only type and key count, the same fields equals uses; displayName, dataType and tag do not
    // affect identity.
    return type.hashCode() + key.hashCode();
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj ) {
      return true;
    }
    if( obj == null ) {
      return false;
    }
    // An exact class match is required, so a subclass is never equal to a SuggestedValue.
    if( getClass() != obj.getClass() ) {
      return false;
    }

    SuggestedValue other = (SuggestedValue)obj;
    return Objects.equals( type, other.type ) && Objects.equals( key, other.key );
  }
}
