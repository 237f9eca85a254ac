package com.inet.search;

import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.index.TagIndex;

import java.io.IOException;

/**
 * Use this factory to create a tag index in your {@link com.inet.search.index.SearchTagProvider}.
 */
public abstract class TagIndexFactory {

  /**
   * Create a new tag.
   *
   * @param <ID> the class of IDs of the searchable objects in the index
   * @param searchTag a SearchTag initialized from a subclass of SearchTag
   * @param persistence a SearchIndexPersistence
   * @return the Tag index
   * @throws IOException in case of error
   */
  protected static <ID> TagIndex<ID> createTagIndex( SearchTag searchTag, SearchIndexPersistence<ID> persistence ) throws IOException
  {
    // Being in the same package, this factory can call the protected SearchTag.createTagIndex and
    // exposes it to its subclasses in other packages.
    return searchTag.createTagIndex( persistence );
  }
}
