/*
 * Treats an Integer as a rating in half-star steps and shows it as a star followed by one decimal.
 * createSearchTag builds an IntegerMap tag whose map lists each stored value from 0 to 10 with its
 * star text plus a null entry, and passes it through the factory's
 * applyConfiguredChangesToSearchTag. valueOf parses plain integers, so ratings are stored and
 * searched as the doubled number.
 */
package com.inet.field.fieldtypes;

import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default FieldType for ratings
 *
 */
public class FieldTypeRating extends FieldType<Integer>
{

  /**
   * @param key of the field
   * @param displayname the name of the field
   */
  public FieldTypeRating( String key, Supplier<String> displayname )
  {
    super( key, displayname );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable String getDisplayValue( @Nullable Integer value )
  {
    if( value == null )
    {
      return null;
    }

    // Stored values are doubled ratings: 7 becomes 3.5 and 10 becomes 5.0; dividing by 2.0 rather
    // than 2 keeps the half.
    double d = value.intValue() / 2.0;

    // String.format uses the default locale, so the decimal separator may be a comma, e.g. "★
    // 3,5".
    return String.format( "\u2605 %.1f", d );

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SearchTag createSearchTag( Supplier<String> labelProvider, @Nonnull FieldTypeFactory fieldTypeFactory )
  {
    return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( getKey(),
                                                                              SearchDataType.IntegerMap,
                                                                              true,
                                                                              TextSearchTokenizer.DEFAULT,
                                                                              DEFAULT_SEARCH_PRIO,
                                                                              labelProvider,
                                                                              true )
    {

      @Override
      public @Nonnull Map<? extends Comparable<?>, String> getMapData()
      {
        // The map is rebuilt on each call and holds eleven entries for 0 to 10 plus one for null;
        // HashMap allows the null key.
        HashMap map = new HashMap<>();
        for( int i = 0; i <= 10; i++ )
        {
          // FieldTypeRating.this is needed because inside the anonymous SearchTag a bare
          // getDisplayValue resolves to the tag's own method.
          map.put( i, FieldTypeRating.this.getDisplayValue( i ) );
        }
        // This bare call resolves to the SearchTag's getDisplayValue, not the rating type's, so
        // the null entry's label comes from the tag.
        map.put( null, getDisplayValue( null ) );
        return map;
      }
    } );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable Integer valueOf( @Nullable String value )
  {
    if( StringFunctions.isEmpty( value ) )
    {
      return null;
    }
    // A non-numeric value's NumberFormatException is passed on as thrown, without the
    // field-specific message the integer type adds.
    return Integer.valueOf( value );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<FieldOperator> getSupportedOperators()
  {
    // The same operator set as the integer type, since ratings are stored as integers.
    return Set.of( FieldOperator.EQUALS,
                   FieldOperator.EQUALS_NOT,
                   FieldOperator.LESS_THAN,
                   FieldOperator.GREATER_THAN,
                   FieldOperator.GREATER_OR_EQUAL,
                   FieldOperator.LESS_OR_EQUAL,
                   FieldOperator.IS_NOT_EMPTY );
  }
}
