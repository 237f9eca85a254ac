package com.inet.search;

import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides access to the caches needed by the search engine, e.g. to load information from the database when indexing
 * search items. Some implementations of this abstract interface may offer an interface for customers to query the
 * caches.
 */
public interface SearchDataCache<ID> {

  /**
   * @param id
   *          ID of a searchable object
   * @return the cache entry for this id or null if no entry exists
   */
  @Nullable
  Map<String, Object> getCacheEntry( @Nonnull ID id );

  /**
   * @return an iterator over the IDs of all objects in the cache
   */
  @Nonnull
  Iterator<ID> iterator();

  /**
   * Adds a listener, which is informed about added and removed data.
   * 
   * @param listener the listener to add, not null
   */
  void addChangeListener( SearchDataCacheChangeListener<ID> listener );

  /**
   * Removes a SearchDataCacheChangeListener from this SearchDataCache object.
   * 
   * @param listener the listener to remove
   */
  void removeChangeListener( SearchDataCacheChangeListener<ID> listener );

}
