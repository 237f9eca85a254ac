package com.inet.search;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A listener for the event that data is added to, changed in or removed from a SearchDataCache. Registered listeners
 * will also be informed, when entries are removed completely from an index by an admin/user.
 *
 * @param <ID>
 *          ID type the IDs of the searchable objects in the cache
 */
public interface SearchDataCacheChangeListener<ID> {

  /**
   * The entry with the given ID and properties has been added to the cache.
   * 
   * @param id
   *          the ID of the object which has been added, not null
   * @param properties
   *          the properties of the object which has been added
   */
  void entryAdded( @Nonnull ID id, Map<String, Object> properties );

  /**
   * The entry with the given ID and properties has been removed from the cache.
   *
   * @param id
   *          the ID of the object which has been removed
   * @param properties
   *          the properties of the object which has been removed
   */
  void entryRemoved( @Nonnull ID id, Map<String, Object> properties );

  /**
   * The cache entry with the given ID and properties has been changed.
   *
   * @param id
   *          the ID of the object which has been changed
   * @param removedProperties
   *          a map of removed key values,<br>
   *          e.g. removedProperties contains key1=X and key2=Y; new values are key1=A and key2=B<br>
   *          -> the map contains a (key1 => X) and (key2 => Y) mapping
   * @param addedProperties
   *          a map of added key values,<br>
   *          e.g. addedProperties contains key1=A and key2=B; old values are key1=X and key2=Y<br>
   *          -> the map contains a (key1 => A) and (key2 => B) mapping
   *
   */
  void entryChanged( @Nonnull ID id, Map<String, Object> removedProperties, Map<String, Object> addedProperties );

  /**
   * Informs the {@link SearchDataCacheChangeListener} that the entry is completely removed.
   *  
   * @param id
   *          the ID of the object which has been removed completely
   */
  void entryRemovedCompletely( @Nonnull ID id );

}
