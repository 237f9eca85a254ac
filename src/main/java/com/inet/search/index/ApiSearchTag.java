package com.inet.search.index;

import com.inet.annotations.InternalApi;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.search.tokenizers.SearchTokenizer;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A SearchTag for API query of a SearchTag.
 */
@InternalApi
public abstract class ApiSearchTag<ID> extends SearchTag
{

  /**
   * Index implementation for ApiSearchTag.
   */
  class ApiTagIndex extends TagIndex<ID>
  {
    /**
     * Keeps no tokens of its own. Searches and iteration go to the outer tag, which uses the index
     * of the main tag.
     */
    protected ApiTagIndex( SearchTag tag )
    {
      super( tag );
    }

    @Override
    protected boolean isNew()
    {
      return false;
    }

    @Override
    protected boolean addToken( ID id, Comparable<?> token )
    {
      // This tag cannot be filled with tokens. Any indexing call that reaches here throws.
      throw new UnsupportedOperationException();
    }

    @Override
    protected boolean removeToken( ID id, Comparable<?> token )
    {
      throw new UnsupportedOperationException();
    }

    @Override
    protected void finishIndexing()
    {
      // CC-OFF:EmptyControlBlock(Implementation has no index)
    }

    @Override
    protected void search( Object search, SearchCondition searchCondition, SearchResultHolder<ID> list, String searchTerms )
    {
      // The search object is not passed on; only the condition and terms reach the subclass.
      ApiSearchTag.this.search( searchCondition, list, searchTerms );
    }

    @Override
    protected void getAllIds( SearchResultHolder<ID> list, SearchCondition condition )
    {
      ApiSearchTag.this.getAllIds( list, condition );
    }

    @Override
    protected Object getMinToken()
    {
      // Min and max are unsupported because there are no tokens to order.
      throw new UnsupportedOperationException();
    }

    @Override
    protected Object getMaxToken()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    protected void handleTokenChangedListener( Object token, SearchCondition condition, @Nonnull SearchResultListener<ID> listener, boolean added )
    {
      // CC-OFF:EmptyMethodBody(Implementation has no index)
      // no events because of no index data to hold
    }

    @Override
    protected void handleTokenChangedListener( @Nonnull Comparable<?> token, @Nonnull SearchResultListener<ID> listener, boolean added )
    {
      // CC-OFF:EmptyMethodBody(Implementation has no index)
      // no events because of no index data to hold
    }

    @Override
    protected void handleTokenChangedListener( @Nonnull ListenerTokenMatcher tokenMatcher, @Nonnull SearchResultListener<ID> listener, boolean add )
    {
      // CC-OFF:EmptyMethodBody(Implementation has no index)
      // no events because of no index data to hold
    }

    @Override
    @Nonnull
    protected <T> Iterator<T> createIterator( boolean forward,
                                              @Nonnull IteratorType type,
                                              @Nullable Comparable<?> compareToken,
                                              @Nonnull Predicate<ID> checker,
                                              @Nullable Function<Object, String> nameProvider )
    {
      return ApiSearchTag.this.createIterator( forward, type, compareToken, checker, nameProvider );
    }

  }

  /**
   * This one instance is created in the constructor and returned by every createTagIndex call.
   */
  private final ApiTagIndex tagIndex;

  private final SearchTag mainTag;

  private final IndexSearchEngine<ID> engine;

  /**
   * Constrictor to create a new SearchTag
   *
   * @param name Technical used name of the tag to use in a search command
   * @param tokenizer used to create tokens from the input values
   * @param priority sorted priority of the tag
   * @param displayName a producer for a translated name of this SearchTag.
   * @param searchEngine Index implementation for this SearchTag
   * @param mainTag A SearchTag to identify the ID of this SearchTag
   */
  public ApiSearchTag( String name,
                       SearchTokenizer tokenizer,
                       int priority,
                       @Nonnull Supplier<String> displayName,
                       @Nullable IndexSearchEngine<ID> searchEngine,
                       @Nullable SearchTag mainTag )
  {
    super( name, SearchDataType.Api, true, tokenizer, priority, displayName, true );
    this.tagIndex = new ApiTagIndex( this );
    this.engine = searchEngine;
    this.mainTag = mainTag;
  }

  /**
   * Check whether the id is one of the ids of the main tag.
   *
   * @param id the id to check
   * @return true, if the main tag contains the id
   */
  protected boolean isIdInMainTag( ID id )
  {
    // Requires a non-null engine. The scan visits the ids of the main tag one by one until the
    // first match.
    Iterator<Object> ids = engine.createIdsIterator( mainTag, false );
    while( ids.hasNext() )
    {
      // Objects.equals also matches when both sides are null.
      if( Objects.equals( id, ids.next() ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Add all ids to the result.
   *
   * @param list the map were the ids are stored
   * @param condition to use for materialise data.
   */
  protected void getAllIds( SearchResultHolder<ID> list, SearchCondition condition )
  {
    // Without an engine or a main tag, nothing is added to the result.
    if( engine != null && mainTag != null )
    {
      engine.getTagIndex( mainTag ).getAllIds( list, condition );
    }
  }

  /**
   * Create an iterator of all IDs of a Tag. The elements of the iterator are sorted like the appropriate value. Missing values are excluded.
   *
   * @param ascending true for ascending order
   * @param type Type to inspect the values
   * @param compareToken a token in the tag as start point
   * @param checker server security ID checker
   * @param nameProvider optional gives the name for a found id
   * @param <T> IteratorValueType
   * @return the iterator
   */
  @Nonnull
  protected <T> Iterator<T> createIterator( boolean ascending,
                                            @Nonnull TagIndex.IteratorType type,
                                            @Nullable Comparable<?> compareToken,
                                            @Nonnull Predicate<ID> checker,
                                            @Nullable Function<Object, String> nameProvider )
  {
    if( engine != null && mainTag != null )
    {
      return engine.getTagIndex( mainTag ).createIterator( ascending, type, compareToken, checker, nameProvider );
    }
    // Without an engine or a main tag, there are no ids to iterate.
    return Collections.emptyIterator();
  }

  /**
   * Search for a Tag for the list index. A search limits IDs of the tag to a selection of IDs or to IDs of another tag.
   *
   * @param usedSearchCondition a used SearchCondition
   * @param list the map were the ids are stored
   * @param searchTerms concatenated SearchTerms.
   */
  protected abstract void search( SearchCondition usedSearchCondition, SearchResultHolder<ID> list, String searchTerms );

  /**
   * @see com.inet.search.SearchTag#createTagIndex(com.inet.persistence.SearchIndexPersistence)
   */
  @Override
  protected TagIndex<ID> createTagIndex( SearchIndexPersistence persistence ) throws IOException
  {
    // The persistence is ignored, because this tag keeps no data of its own.
    return tagIndex;
  }
}
