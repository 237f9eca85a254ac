/*
 * Plain text field type whose stored, displayed and parsed values are all the same string.
 * createSearchTag builds a String-typed tag with the default text tokenizer and null search
 * switched on, then passes it through the factory's applyConfiguredChangesToSearchTag so any
 * configured overrides apply. withoutSearchtag gives a variant without a tag, which the auto
 * factory returns for String fields when search tags are switched off. Its operator set is the
 * widest of the basic types, adding case-insensitive and substring tests.
 */
package com.inet.field.fieldtypes;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default FieldType for Strings.
 *
 */
public class FieldTypeString extends FieldType<String>
{

  /**
   * @param key of the field
   * @param displayname the name of the field
   */
  public FieldTypeString( String key, Supplier<String> displayname )
  {
    super( key, displayname );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayValue( @Nullable String value )
  {
    // Returned as is; null stays null and an empty string stays empty.
    return value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SearchTag createSearchTag( Supplier<String> displayname, @Nonnull FieldTypeFactory fieldTypeFactory )
  {
    // A factory built with withSearchPrio or withTokenizer replaces these defaults; with no
    // overrides set, this tag itself is returned.
    return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( getKey(),
                                                                              SearchDataType.String,
                                                                              true,
                                                                              TextSearchTokenizer.DEFAULT,
                                                                              DEFAULT_SEARCH_PRIO,
                                                                              displayname,
                                                                              true ) );
  }

  /**
   * @param key of the field
   * @return fieldtype without searchtag functionality
   */
  public static FieldTypeString withoutSearchtag( String key )
  {
    // The label supplier returns null, so the factory's displayname is not kept.
    return new FieldTypeString( key, () -> null )
    {

      @Override
      public SearchTag createSearchTag( Supplier<String> displayname, FieldTypeFactory fieldTypeFactory )
      {
        // Null in place of a tag for this variant.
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
    // No parsing or trimming: " a " keeps its spaces and "" is not turned into null, unlike the
    // integer type.
    return value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<FieldOperator> getSupportedOperators()
  {
    // Besides equality and non-empty, includes case-insensitive equality and contains,
    // contains-not, starts-with and ends-with tests.
    return Set.of( FieldOperator.EQUALS,
                   FieldOperator.EQUALS_NOT,
                   FieldOperator.EQUALS_IGNORECASE,
                   FieldOperator.CONTAINS,
                   FieldOperator.CONTAINS_NOT,
                   FieldOperator.STARTSWITH,
                   FieldOperator.ENDSWITH,
                   FieldOperator.IS_NOT_EMPTY );
  }
}
