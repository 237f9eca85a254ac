package com.inet.field.fieldtypes;

import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * A select FieldType for String values
 *
 */
public class FieldTypeSelect_String extends FieldTypeSelect<String>
{

  /**
   * @param key of the fieldtype
   * @param displayname of the label
   * @param selectOptions the selectOptions (e.g from the field) which define the text of the values
   */
  public FieldTypeSelect_String( String key, Supplier<String> displayname, HasSelectOptions selectOptions )
  {
    super( key, displayname, selectOptions );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable String valueOf( @Nullable String value )
  {
    // Passed through unchanged; an empty string stays empty and is not turned into null.
    return value;
  }
}
