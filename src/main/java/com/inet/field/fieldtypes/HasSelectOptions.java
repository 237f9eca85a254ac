package com.inet.field.fieldtypes;

import com.inet.field.SelectOption;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Interface for define all things to get select options
 *
 */
public interface HasSelectOptions
{
  /**
   * Get all select options -> the provided map of labels.
   * 
   * @param showDeletedLabel shows whether the labels are identified as deleted labels.
   * @return select options
   */
  List<SelectOption> getSelectOptions( boolean showDeletedLabel );

  /**
   * Find select option by provided value (DB value)
   * 
   * @param value as string
   * @return select option or null if no find
   */
  default @Nullable SelectOption getSingleOption( String value )
  {
    // Deleted options are searched too. The match is exact and case-sensitive, the first option
    // wins if values repeat, and a null value matches an option whose value is null.
    return getSelectOptions( true ).stream().filter( sl -> Objects.equals( sl.getValue(), value ) ).findFirst().orElse( null );
  }
}
