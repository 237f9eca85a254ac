package com.inet.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Implements the {@link SearchDataCache} interface regarding the management of listeners.
 * 
 * @param <ID> the IDs of the cached search items
 */
public abstract class AbstractSearchDataCache<ID> implements SearchDataCache<ID> {

  /**
   * The array is never changed in place; add and remove build a new one under the lock, so an
   * array from getListeners stays fixed while it is iterated.
   */
  private volatile SearchDataCacheChangeListener<ID>[] listeners = new SearchDataCacheChangeListener[0];

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void addChangeListener( @Nonnull SearchDataCacheChangeListener<ID> listener )
  {
    List<SearchDataCacheChangeListener> list = new ArrayList<>( Arrays.asList( listeners ) );
    list.add( listener );
    listeners = list.toArray( new SearchDataCacheChangeListener[list.size()] );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void removeChangeListener( SearchDataCacheChangeListener<ID> listener )
  {
    List<SearchDataCacheChangeListener> list = new ArrayList<>( Arrays.asList( listeners ) );
    // Only the first equal entry is removed, so a listener added twice stays registered once; an
    // unknown listener leaves the set as it was.
    list.remove( listener );
    listeners = list.toArray( new SearchDataCacheChangeListener[list.size()] );
  }

  /**
   * @return the list of registered and active listeners
   */
  protected SearchDataCacheChangeListener<ID>[] getListeners()
  {
    return listeners;
  }

}
