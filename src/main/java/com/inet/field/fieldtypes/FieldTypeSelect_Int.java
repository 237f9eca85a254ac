package com.inet.field.fieldtypes;

import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;

import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * A select FieldType for Integer values
 *
 */
public class FieldTypeSelect_Int extends FieldTypeSelect<Integer>
{

  /**
   * @param key of the fieldtype
   * @param displayname of the label
   * @param selectOptions the selectOptions (e.g from the field) which define the text of the values
   */
  public FieldTypeSelect_Int( String key, Supplier<String> displayname, HasSelectOptions selectOptions )
  {
    super( key, displayname, selectOptions );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected SearchDataType getSearchDataType()
  {
    // Makes the search map use Integer keys and hides values that have no option.
    return SearchDataType.IntegerMap;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable Integer valueOf( @Nullable String value )
  {
    // Null or empty means no value. Non-numeric input raises a plain NumberFormatException.
    if( !StringFunctions.isEmpty( value ) )
    {
      return Integer.valueOf( value );
    }
    return null;
  }
}
