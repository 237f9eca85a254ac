/*
 * Base for field types whose values come from a list of select options, each with a stored value
 * and a label. Options come from the HasSelectOptions given to the constructor, and the type hands
 * them on as its own HasSelectOptions. getSearchDataType chooses between StringMap and IntegerMap
 * behaviour: it shapes the search tag's map keys, whether values outside the map are shown, and
 * what getDisplayValue returns for unknown values. evaluateCondition rewrites both sides to option
 * paths for IS_OR_IS_BELOW, using getSingleOption from the interface.
 */
package com.inet.field.fieldtypes;

import com.inet.field.SelectOption;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstract list type for {@link FieldType}s.
 * 
 * @param <VALUE> of the field type
 *
 */
public abstract class FieldTypeSelect<VALUE> extends FieldType<VALUE> implements HasSelectOptions
{

  /**
   * Source of option values and labels; each lookup below calls it again, and nothing is cached in
   * this class.
   */
  private final HasSelectOptions selectOptions;

  /**
   * @param key of the fieldtype
   * @param displayname of the label
   * @param selectOptions the selectOptions (e.g from the field) which define the text of the values
   */
  public FieldTypeSelect( String key, Supplier<String> displayname, HasSelectOptions selectOptions )
  {
    super( key, displayname );
    this.selectOptions = selectOptions;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SearchTag createSearchTag( Supplier<String> displayname, @Nonnull FieldTypeFactory fieldTypeFactory )
  {
    // Captured once; getMapData and showAlsoNonMapValues in the tag below test this captured
    // value.
    SearchDataType dataType = getSearchDataType();
    return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( getKey(),
                                                                              dataType,
                                                                              true,
                                                                              GuidTokenizer.INSTANCE,
                                                                              DEFAULT_SEARCH_PRIO,
                                                                              displayname,
                                                                              true )
    {

      @Override
      public @Nonnull Map<? extends Comparable<?>, String> getMapData()
      {
        // Map keys must match the stored value type, so IntegerMap keys are parsed to Integer.
        if( dataType == SearchDataType.IntegerMap )
        {
          HashMap map = new HashMap<>();
          // Deleted options are requested too (true); option value "3" labelled "High" gives the
          // entry 3 -> "High", an empty option value becomes the null key, and a non-numeric value
          // throws NumberFormatException here.
          FieldTypeSelect.this.selectOptions.getSelectOptions( true )
                                            .forEach( e -> map.put( StringFunctions.isEmpty( e.getValue() ) ? null
                                                                                                            : Integer.valueOf( e.getValue() ),
                                                                    e.getLabel() ) );
          return map;
        }
        else
        {
          HashMap map = new HashMap<>();
          // String option values are used as keys unchanged; two options with the same value leave
          // only the later label.
          FieldTypeSelect.this.selectOptions.getSelectOptions( true )
                                            .forEach( e -> map.put( e.getValue(), e.getLabel() ) );
          return map;
        }
      }

      @Override
      public boolean showAlsoNonMapValues()
      {
        // Only string selects show values that are not in the option map; for IntegerMap this is
        // false.
        return dataType == SearchDataType.StringMap;
      }
    } );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayValue( @Nullable VALUE value )
  {
    // Matching compares text: the value is turned into a string first, so Integer 3 matches option
    // value "3".
    List<SelectOption> options = selectOptions.getSelectOptions( true );
    String val = StringFunctions.stringValueOf( value );
    for( SelectOption om : options )
    {
      // If several options share a value, the first in list order supplies the label.
      if( Objects.equals( val, om.getValue() ) )
      {
        return om.getLabel();
      }
    }
    // An unmatched value shows as its raw text for a string select, while an integer select
    // returns null.
    if( getSearchDataType() == SearchDataType.StringMap )
    {
      return val;
    }
    return null;
  }

  /**
   * @return the datatype of the fieldtype
   */
  protected SearchDataType getSearchDataType()
  {
    // StringMap by default; FieldTypeSelect_Int overrides this with IntegerMap.
    return SearchDataType.StringMap;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public List<SelectOption> getSelectOptions( boolean includeDeleted )
  {
    // Passes the flag on so callers holding this type read the same options as the source.
    return selectOptions.getSelectOptions( includeDeleted );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean evaluateCondition( @Nullable String leftValue,
                                            @Nullable String rightValue,
                                            FieldOperator operator,
                                            Set<String> filters )
  {
    // IS_OR_IS_BELOW compares option paths rather than values: each side that names a known option
    // is replaced by that option's path, while null or unknown values are passed on unchanged.
    if( operator == FieldOperator.IS_OR_IS_BELOW )
    {
      if( leftValue != null )
      {
        final SelectOption o = getSingleOption( leftValue );
        if( o != null )
        {
          leftValue = o.getPath();
        }
      }
      if( rightValue != null )
      {
        final SelectOption o = getSingleOption( rightValue );
        if( o != null )
        {
          rightValue = o.getPath();
        }
      }
      return operator.evaluate( leftValue, rightValue, filters );
    }
    // Every other operator compares the raw stored values.
    return operator.evaluate( leftValue, rightValue, filters );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<FieldOperator> getSupportedOperators()
  {
    // Select values offer only equality, inequality and non-empty checks.
    return Set.of( FieldOperator.EQUALS,
                   FieldOperator.EQUALS_NOT,
                   FieldOperator.IS_NOT_EMPTY );
  }

}
