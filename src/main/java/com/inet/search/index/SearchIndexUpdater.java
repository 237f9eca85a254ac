package com.inet.search.index;

import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.thread.EventDispatcher;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Updates the search index data structures for incremental cache changes.
 * Handles per-entry mutations, listener dispatching, and reindex notifications.
 */
class SearchIndexUpdater<ID> implements SearchDataCacheChangeListener<ID> {

  /**
   * The tag indexes of the search index, keyed by their search tag.
   */
  @Nonnull
  private final Map<SearchTag, TagIndex<ID>> tagIndexes;

  /**
   * Every entry* method below always takes this write lock, whatever IndexLock.isLocking()
   * returns.
   */
  @Nonnull
  private final IndexLock lock;

  @Nonnull
  private final SearchIndexPersistence<ID> persistence;

  /**
   * Stays null until the first addListener call. While it is null, no listener is notified.
   */
  private volatile EventDispatcher<SearchResultListener<ID>> dispatcher;

  /** Number of entries containing the primary tag within indexes. */
  private int matchCount = -1;

  /** Tag whose entries are counted in matchCount. May be null. */
  private SearchTag primaryTag;

  SearchIndexUpdater(@Nonnull Map<SearchTag, TagIndex<ID>> tagIndexes,
                     @Nonnull IndexLock lock,
                     @Nonnull SearchIndexPersistence<ID> persistence) {
    this.tagIndexes = tagIndexes;
    this.lock = lock;
    this.persistence = persistence;
  }

  @Override
  public void entryAdded(@Nonnull ID entryId, Map<String, Object> cacheEntry) {
    lock.lockWrite();
    try {
      // The primary tag is read once so every tag in this loop is compared against the same value.
      // The comparison is by reference.
      SearchTag searchTagWithMatchCount = primaryTag;
      for(Map.Entry<SearchTag, TagIndex<ID>> entry : tagIndexes.entrySet()) {
        final SearchTag searchTag = entry.getKey();
        // Api tags are never updated from cache changes.
        if(searchTag.getDataType() == SearchDataType.Api) {
          continue;
        }
        final String tag = searchTag.getTag();
        final Object value = cacheEntry.get(tag);
        // A null value is indexed only if the tag supports nulls and the key is actually present
        // in the entry.
        if (value != null || (searchTag.supportsNullValues() && cacheEntry.containsKey(tag))) {
          entry.getValue().add(entryId, value);
          // if the tagIndex covers all known ids then this value must be incremented
          if(searchTag == searchTagWithMatchCount) {
            matchCount++;
          }
        }
      }
      // Runs once per event, after all tag indexes have changed, while the write lock is still
      // held.
      persistence.changesCompleted();
    } finally {
      lock.unlockWrite();
    }
    // Runs after the lock is released, so listener checks do not run inside this thread's write
    // lock.
    notifyCheck();
  }

  @Override
  public void entryRemoved(@Nonnull ID entryId, Map<String, Object> oldCache) {
    lock.lockWrite();
    try {
      SearchTag searchTagWithMatchCount = primaryTag;
      for(Map.Entry<SearchTag, TagIndex<ID>> entry : tagIndexes.entrySet()) {
        final SearchTag searchTag = entry.getKey();
        if(searchTag.getDataType() == SearchDataType.Api) {
          continue;
        }
        final String tag = searchTag.getTag();
        final Object value = oldCache.get(tag);
        if (value != null || (searchTag.supportsNullValues() && oldCache.containsKey(tag))) {
          entry.getValue().removeValue(entryId, value);
          // if the tagIndex covers all known ids then this value must be decremented
          if(searchTag == searchTagWithMatchCount) {
            matchCount--;
          }
        }
      }
      persistence.changesCompleted();
    } finally {
      lock.unlockWrite();
    }
    notifyCheck();
  }

  @Override
  public void entryChanged(@Nonnull ID entryId, Map<String, Object> oldCache, Map<String, Object> newCache) {
    lock.lockWrite();
    try {
      for(Map.Entry<SearchTag, TagIndex<ID>> entry : tagIndexes.entrySet()) {
        final SearchTag searchTag = entry.getKey();
        if(searchTag.getDataType() == SearchDataType.Api) {
          continue;
        }
        final String tag = searchTag.getTag();
        final TagIndex<ID> tagIndex = entry.getValue();
        final Object oldValue = oldCache.get(tag);
        final Object newValue = newCache.get(tag);
        if (oldValue != null || (searchTag.supportsNullValues() && oldCache.containsKey(tag))) {
          if (newValue != null || (searchTag.supportsNullValues() && newCache.containsKey(tag))) {
            // both values are handled
            tagIndex.updateValue(entryId, oldValue, newValue);
          } else{
            // new was null but old is not null
            tagIndex.removeValue(entryId, oldValue);
            if(searchTag == primaryTag) {
              matchCount--;
            }
          }
        } else {
          // old was null
          if (newValue != null || (searchTag.supportsNullValues() && newCache.containsKey(tag))) {
            // only new is not null
            tagIndex.add(entryId, newValue);
            // if the tagIndex covers all known ids then this value must be incremented
            if(searchTag == primaryTag) {
              matchCount++;
            }
          }
          // both are null
        }
      }
      persistence.changesCompleted();
    } finally {
      lock.unlockWrite();
    }
    notifyCheck();
  }

  @Override
  public void entryRemovedCompletely( @Nonnull ID entryId) {
    // Lookup the real old values within the indexes. Because with multiple tags the data might be adjusted unexpected.
    lock.lockWrite();
    try {
      SearchTag searchTagWithMatchCount = primaryTag;
      for (Map.Entry<SearchTag , TagIndex<ID>> entry : tagIndexes.entrySet()) {
        SearchTag searchTag = entry.getKey();
        if (searchTag.getDataType() == SearchDataType.Api) {
          continue;
        }
        boolean removed = false;
        TagIndex<ID> tagIndex = entry.getValue();
        // Walks the values this index actually holds for this id, not the values from a cache map.
        Iterator tokenIterator = tagIndex.createIterator( false, TagIndex.IteratorType.VALUES, null, id -> entryId.equals(id), null);
        while (tokenIterator.hasNext()) {
          // The results are OR-ed, so removing any token counts. matchCount is then decremented at
          // most once per tag.
          removed |= tagIndex.removeToken(entryId, (Comparable) tokenIterator.next());
        }
        if (removed && searchTag == searchTagWithMatchCount) {
          matchCount--;
        }
      }
      persistence.changesCompleted();
    } finally {
      lock.unlockWrite();
    }
    notifyCheck();
  }

  /**
   * Exceptions are caught and logged per listener, so they do not propagate out of the dispatched
   * event.
   */
  private void notifyCheck() {
    if(dispatcher != null) {
      dispatcher.dispatchEvent(l -> {
        try {
          l.check();
        } catch (Exception ex) {
          IndexSearchEngine.LOGGER.error(ex);
        }
      });
    }
  }

  /**
   * Notify all listeners that a full reindex is about to start.
   */
  void fireBeforeReindex() {
    if(dispatcher != null) {
      dispatcher.dispatchEvent(l -> {
        try {
          l.onBeforeReindex();
        } catch (Exception ex) {
          IndexSearchEngine.LOGGER.error(ex);
        }
      });
    }
  }

  /**
   * Notify all listeners that the full reindex has finished.
   */
  void fireAfterReindex() {
    if(dispatcher != null) {
      dispatcher.dispatchEvent(l -> {
        try {
          l.onAfterReindex();
        } catch (Exception ex) {
          IndexSearchEngine.LOGGER.error(ex);
        }
      });
    }
  }

  void addListener(SearchResultListener<ID> listener) {
    if(dispatcher == null) {
      synchronized (this) {
        if(dispatcher == null) {
          dispatcher = new EventDispatcher<>(false);
        }
      }
    }
    dispatcher.registerListener(listener);
    // The new listener is checked right away against the current index state.
    notifyCheck();
  }

  void removeListener(SearchResultListener<ID> listener) {
    if(dispatcher == null) {
      // No dispatcher means no listener was ever added, so there is nothing to remove.
      return;
    }
    dispatcher.unregisterListener(listener);
  }


  List<SearchResultListener<ID>> getListeners() {
    if(dispatcher == null) {
      return Collections.emptyList();
    }
    return dispatcher.getListeners();
  }

  /**
   * Returns -1 until setPrimaryTag has been called.
   */
  int getMatchCount() {
    return matchCount;
  }

  /**
   * Set the primary tag and its pre-computed match count.
   */
  void setPrimaryTag(int matchCount, SearchTag tag) {
    // The caller must compute the count for this tag against the current index contents. Later
    // entry events adjust it from this base.
    this.matchCount = matchCount;
    this.primaryTag = tag;
  }

}
