/*
 * Maps GUID field values to text and back, and builds the ID search tag for them. createSearchTag
 * builds a default tag from the key, the ID data type, null search switched on and the GUID
 * tokenizer, then hands it to the factory's applyConfiguredChangesToSearchTag, which returns it
 * unchanged unless the factory set overrides. withoutSearchtag yields a variant whose
 * createSearchTag returns null; the auto factory picks it for GUID fields when withoutSearchTag
 * was called.
 */
package com.inet.field.fieldtypes;

import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default FieldType for GUIDs.
 *
 */
public class FieldTypeGUID extends FieldType<GUID>
{

  /**
   * @param key of the field
   * @param displayname the name of the field
   */
  public FieldTypeGUID( String key, Supplier<String> displayname )
  {
    super( key, displayname );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable String getDisplayValue( @Nullable GUID value )
  {
    // StringFunctions.stringValueOf gives the GUID's text form, the same text that valueOf below
    // parses back.
    return StringFunctions.stringValueOf( value );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SearchTag createSearchTag( Supplier<String> labelProvider, @Nonnull FieldTypeFactory fieldTypeFactory )
  {
    // The third argument turns on searching for null values; a factory set up with
    // withNullSupported, withSearchPrio, withTokenizer or withSearchDataType replaces the matching
    // default in a wrapped copy of this tag.
    return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( getKey(),
                                                                              SearchDataType.ID,
                                                                              true,
                                                                              GuidTokenizer.INSTANCE,
                                                                              DEFAULT_SEARCH_PRIO,
                                                                              labelProvider,
                                                                              false ) );
  }

  /**
   * @param key of the field
   * @return fieldtype without searchtag functionality
   */
  public static FieldTypeGUID withoutSearchtag( String key )
  {
    // The label supplier yields null, so the displayname the factory was given is dropped.
    return new FieldTypeGUID( key, () -> null )
    {

      @Override
      public SearchTag createSearchTag( Supplier<String> displayname, FieldTypeFactory fieldTypeFactory )
      {
        // Null instead of a tag, the same result the auto factory's fallback type gives when
        // search tags are skipped.
        return null;
      }

    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable GUID valueOf( @Nullable String value )
  {
    // Only null is screened here; an empty string is passed on to GUID.valueOf.
    if( value == null )
    {
      return null;
    }
    return GUID.valueOf( value );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<FieldOperator> getSupportedOperators()
  {
    // Only equality, inequality and non-empty checks; no ordering or substring operators are
    // offered for IDs.
    return Set.of( FieldOperator.EQUALS, FieldOperator.EQUALS_NOT, FieldOperator.IS_NOT_EMPTY );
  }
}
