package com.inet.search;

import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;

import java.util.Collection;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Setup of a suggested values filter.
 *
 * @param <ID> the class of IDs of the searchable objects
 */
public class SuggestedValuesFilter<ID> {

  /**
   * Maximum values per category that are sent to the client.
   *
   * @return max value count
   */
  public int getMaxValues()
  {
    // Subclasses override this to change the default limit of 13 per category.
    return 13;
  }

  /**
   * Optional limit of the tokens returned for this provider.
   *
   * @return an optional filter or null
   */
  public @Nullable Collection<SearchTag> getSearchTags()
  {
    // Null means no restriction to particular tags.
    return null;
  }

  /**
   * Optional limit of the token matchers for the search of this provider.
   *
   * @return an optional collection or null
   */
  public @Nullable Collection<TokenMatcher<ID>> getTokenMatchers()
  {
    // Null means no restriction of the token matchers.
    return null;
  }

  /**
   * Optional condition for search results of this provider.
   *
   * @return never null
   */
  public @Nonnull Predicate<ID> getCondition()
  {
    // The default accepts every ID.
    return IndexSearchEngine.MATCH_ALL;
  }
}
