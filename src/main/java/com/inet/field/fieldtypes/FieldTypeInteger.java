/*
 * Maps Integer field values to text and back and builds a numeric search tag. getDisplayValue and
 * valueOf mirror each other for ordinary numbers: 42 shows as "42" and "42" parses back to 42.
 * createSearchTag builds an Integer-typed tag with the default text tokenizer and passes it
 * through the factory's applyConfiguredChangesToSearchTag, so factory overrides win over these
 * defaults. withoutSearchtag gives a variant with no tag, which the auto factory returns for
 * Integer fields when search tags are switched off.
 */
package com.inet.field.fieldtypes;

import com.inet.field.Field;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default FieldType for Integers.
 *
 */
public class FieldTypeInteger extends FieldType<Integer>
{

  /**
   * @param key of the field
   * @param displayname the name of the field
   */
  public FieldTypeInteger( String key, Supplier<String> displayname )
  {
    super( key, displayname );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable String getDisplayValue( @Nullable Integer value )
  {
    // Null means no value and gives null rather than the text "null".
    if( value == null )
    {
      return null;
    }
    return value.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SearchTag createSearchTag( Supplier<String> labelProvider, @Nonnull FieldTypeFactory fieldTypeFactory )
  {
    // Null values are searchable by default (third argument); unlike the GUID type, the last
    // constructor argument is true here.
    return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( getKey(),
                                                                              SearchDataType.Integer,
                                                                              true,
                                                                              TextSearchTokenizer.DEFAULT,
                                                                              DEFAULT_SEARCH_PRIO,
                                                                              labelProvider,
                                                                              true ) );
  }

  /**
   * @param key of the field
   * @return fieldtype without searchtag functionality
   */
  public static FieldTypeInteger withoutSearchtag( String key )
  {
    // The label supplier returns null, so the displayname passed to the factory is not used.
    return new FieldTypeInteger( key, () -> null )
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
  public @Nullable Integer valueOf( @Nullable String value )
  {
    // Both null and "" yield null, so a cleared input clears the value instead of failing to
    // parse.
    if( StringFunctions.isEmpty( value ) )
    {
      return null;
    }
    try
    {
      // Integer.valueOf accepts only an optional sign and decimal digits within int range; " 12"
      // with a space or "2147483648" throws.
      return Integer.valueOf( value );
    }
    catch( NumberFormatException e )
    {
      // The parse error is replaced by one whose text comes from the field message bundle with the
      // field key and the rejected value, so the message names the failing field; the first
      // exception is not attached as a cause.
      throw new NumberFormatException( Field.MSG.getMsg( "field.warning.illegalvalue", getKey(), value ) );
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<FieldOperator> getSupportedOperators()
  {
    // Equality, the four ordering comparisons and a non-empty check; no substring operators for
    // numbers.
    return Set.of( FieldOperator.EQUALS,
                   FieldOperator.EQUALS_NOT,
                   FieldOperator.LESS_THAN,
                   FieldOperator.GREATER_THAN,
                   FieldOperator.GREATER_OR_EQUAL,
                   FieldOperator.LESS_OR_EQUAL,
                   FieldOperator.IS_NOT_EMPTY );
  }
}
