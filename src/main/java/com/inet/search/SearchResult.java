package com.inet.search;

import java.util.List;

/**
 * Result with partial result or not.
 *
 * @param <ID> the class of IDs of the searchable objects in the index
 */
public class SearchResult<ID> {

  private List<SearchResultEntry<ID>> entries;
  private boolean                     partialResult;

  /**
   * Basic constuctor of a search result.
   *
   * @param entries a list with SearchResultEntry
   * @param isPartialResult is it a partial result
   */
  public SearchResult( List<SearchResultEntry<ID>> entries, boolean isPartialResult )
  {
    // Neither value is checked or copied; a null or later changed list reaches getEntries as it
    // is.
    this.entries = entries;
    this.partialResult = isPartialResult;
  }

  /**
   * @return list of hits
   */
  public List<SearchResultEntry<ID>> getEntries()
  {
    return this.entries;
  }

  /**
   * @return true, if result is only partial
   */
  public boolean isPartialResult()
  {
    return partialResult;
  }

}
