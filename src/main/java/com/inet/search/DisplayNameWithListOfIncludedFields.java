package com.inet.search;

import java.util.List;

/**
 * A custom display name for search results along with a list of fields included in this name.
 *
 */
public class DisplayNameWithListOfIncludedFields {

  private String       name;
  private List<String> includedFields;

  /**
   * Create a new display name.
   *
   * @param name           custom display name, not null
   * @param includedFields list of fields included in the custom display name, not null
   * @throws IllegalArgumentException if at least one of the args is null
   */
  public DisplayNameWithListOfIncludedFields( String name, List<String> includedFields ) throws IllegalArgumentException
  {
    // This check makes the not-null promises of both getters hold.
    if( name == null || includedFields == null ) {
      throw new IllegalArgumentException( "At least one of constructor's args is null." );
    }

    this.name = name;
    // The list is kept as passed, so later changes the caller makes to it show through
    // getIncludedFields.
    this.includedFields = includedFields;
  }

  /**
   * Get the custom display name.
   *
   * @return custom display name, not null
   */
  public String getName()
  {
    return name;
  }

  /**
   * Get the list of fields included in the custom display name.
   *
   * @return list of fields included in the custom display name, not null
   */
  public List<String> getIncludedFields()
  {
    return includedFields;
  }
}
