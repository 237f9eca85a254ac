package com.inet.search;

import com.inet.search.index.SearchTagProvider;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Interface to be implemented by classes providing a display name for a certain category of search items.
 *
 */
public interface DisplayNameCustomizer {

  /**
   * Returns a display name for the items described by tags and properties.
   *
   * @param tagProvider A SearchTagProvider for a category of search items
   * @param properties   the properties of the specific search item
   * @return display name
   */
  DisplayNameWithListOfIncludedFields getDisplayNameAndListOfIncludedFieldsFor( @Nonnull SearchTagProvider tagProvider,
                                                                                @Nonnull Map<String, Object> properties );

}
