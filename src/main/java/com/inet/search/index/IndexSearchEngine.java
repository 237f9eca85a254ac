package com.inet.search.index;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.SearchDataCache;
import com.inet.search.SearchDataType;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.TagIndexFactory;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TokenMatcher;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizerWithoutNormalize;
import com.inet.search.veto.SearchIndexVeto;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A search engine over the entries of a {@link SearchDataCache}: one index per {@link SearchTag}, stored by a
 * {@link SearchIndexPersistence}. The engine follows the changes of the cache. When the persistence asks for it, or an
 * index is new or broken, it builds all indexes anew in the background from the cache; the old indexes answer until
 * the new ones replace them, and the changes made meanwhile are replayed to the new ones.
 *
 * @param <ID> the class of the IDs of the searchable objects
 */
public class IndexSearchEngine<ID> extends TagIndexFactory implements SearchTagProvider
{
    /**
     * The logger of the search.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Search" );

    /**
     * A condition that accepts every ID.
     */
    @SuppressWarnings( "rawtypes" )
    public static final Predicate MATCH_ALL = id -> true;

    @Nonnull
    private final SearchIndexPersistence<ID> persistence;

    @Nonnull
    private final IdType<ID> idType;

    @Nonnull
    private final SearchDataCache<ID> dataCache;

    /**
     * The tags by their names.
     */
    private final Map<String, SearchTag> tags = new LinkedHashMap<>();

    private final Set<SearchTag> tagSet;

    private final List<TokenMatcher<ID>> tokenMatchers;

    /**
     * The current index of each tag; a reindex swaps all of them under the write lock.
     */
    private final Map<SearchTag, TagIndex<ID>> tagIndexes = new ConcurrentHashMap<>();

    private final IndexLock lock = new IndexLock( true );

    private final SearchIndexUpdater<ID> updater;

    /**
     * The tag whose IDs {@link #getIndexCountOfIDs()} counts: the first one that is not an Api tag.
     */
    @Nullable
    private final SearchTag primaryTag;

    private CompletableFuture<Void> reindex;

    private boolean reindexing;

    private SearchIndexVeto veto;

    /**
     * Create the engine and open its indexes. If they must be built, that starts in the background.
     *
     * @param persistence the storage of the indexes, e.g. from {@code Persistence.getSearchIndexPersistence(name)}
     * @param idType the type of the IDs
     * @param dataCache the data to index
     * @param tags the searchable tags, the values of the cache entries under the tag names; the IDs with a value in
     *            the first one are counted by {@link #getIndexCountOfIDs()}
     * @param tokenMatchers the tags whose values matchers know instead of an index, can be null
     * @throws UncheckedIOException if an index can't be opened
     */
    public IndexSearchEngine( @Nonnull SearchIndexPersistence<ID> persistence, @Nonnull IdType<ID> idType,
                              @Nonnull SearchDataCache<ID> dataCache, @Nonnull Collection<SearchTag> tags,
                              @Nullable Collection<TokenMatcher<ID>> tokenMatchers )
    {
        this.persistence = persistence;
        this.idType = idType;
        this.dataCache = dataCache;
        SearchTag primary = null;
        for( SearchTag tag : tags )
        {
            this.tags.put( tag.getTag(), tag );
            if( primary == null && tag.getDataType() != SearchDataType.Api )
            {
                primary = tag;
            }
        }
        this.primaryTag = primary;
        this.tagSet = Collections.unmodifiableSet( new LinkedHashSet<>( this.tags.values() ) );
        this.tokenMatchers = tokenMatchers == null ? Collections.emptyList() : Collections.unmodifiableList( new ArrayList<>( tokenMatchers ) );
        this.updater = new SearchIndexUpdater<>( tagIndexes, lock, persistence );
        persistence.setEngine( this );
        boolean reindexNeeded = persistence.needReindex();
        try
        {
            for( SearchTag tag : this.tags.values() )
            {
                TagIndex<ID> index = createTagIndex( tag, persistence );
                tagIndexes.put( tag, index );
                reindexNeeded |= tag.getDataType() != SearchDataType.Api && index.isNew();
            }
        }
        catch( IOException ex )
        {
            throw new UncheckedIOException( ex );
        }
        dataCache.addChangeListener( updater );
        if( reindexNeeded )
        {
            reIndexAsync();
        }
        else
        {
            updater.setPrimaryTag( countIds(), primaryTag );
        }
    }

    /**
     * @return the type of the IDs
     */
    @Nonnull
    public IdType<ID> getIdType()
    {
        return idType;
    }

    /**
     * Set the veto that is active while this engine builds its indexes.
     *
     * @param veto the veto, or null for none
     */
    public synchronized void setSearchIndexVeto( @Nullable SearchIndexVeto veto )
    {
        if( reindexing && this.veto != null )
        {
            this.veto.endReindex();
        }
        this.veto = veto;
        if( reindexing && veto != null )
        {
            veto.startReindex();
        }
    }

    /**
     * An index is broken: log the error and mark the indexes for a rebuild, which also happens after a restart if the
     * running one does not end.
     *
     * @param error the error, can be null
     */
    public void registerError( @Nullable Throwable error )
    {
        if( error != null )
        {
            LOGGER.error( error );
        }
        try
        {
            persistence.markForReindex();
        }
        catch( IOException ex )
        {
            LOGGER.error( ex );
        }
    }

    /**
     * Build all indexes anew from the data cache in a background thread. If a rebuild is running, no second one
     * starts.
     *
     * @return completes when the rebuilt indexes are in use
     */
    @Nonnull
    public synchronized CompletableFuture<Void> reIndexAsync()
    {
        if( reindex == null || reindex.isDone() )
        {
            CompletableFuture<Void> future = new CompletableFuture<>();
            reindex = future;
            reindexing = true;
            if( veto != null )
            {
                veto.startReindex();
            }
            Thread thread = new Thread( () -> {
                Throwable error = null;
                try
                {
                    reIndex();
                }
                catch( Throwable ex )
                {
                    LOGGER.error( "Reindex of " + persistence.getName() + " failed", ex );
                    error = ex;
                }
                reindexEnded();
                if( error == null )
                {
                    future.complete( null );
                }
                else
                {
                    future.completeExceptionally( error );
                }
            }, "Search reindex " + persistence.getName() );
            thread.setDaemon( true );
            thread.start();
        }
        return reindex;
    }

    /**
     * The rebuild has ended, the veto is lifted.
     */
    private synchronized void reindexEnded()
    {
        reindexing = false;
        if( veto != null )
        {
            veto.endReindex();
        }
    }

    /**
     * Build all indexes in a copy of the persistence, then replace the current ones with them.
     *
     * @throws IOException if the indexes can't be written
     */
    private void reIndex() throws IOException
    {
        updater.fireBeforeReindex();
        ChangeBuffer<ID> buffer = new ChangeBuffer<>();
        dataCache.addChangeListener( buffer );
        try
        {
            SearchIndexPersistence<ID> target = persistence.copy();
            if( target == null )
            {
                // no copy possible, build in place
                target = persistence;
                for( SearchTag tag : tags.values() )
                {
                    persistence.deleteTag( tag.getTag() );
                }
            }
            Map<SearchTag, TagIndex<ID>> indexes = new HashMap<>();
            for( SearchTag tag : tags.values() )
            {
                indexes.put( tag, createTagIndex( tag, target ) );
            }
            SearchIndexUpdater<ID> filler = new SearchIndexUpdater<>( indexes, new IndexLock( false ), target );
            for( Iterator<ID> ids = dataCache.iterator(); ids.hasNext(); )
            {
                ID id = ids.next();
                Map<String, Object> entry = dataCache.getCacheEntry( id );
                if( entry != null )
                {
                    filler.entryAdded( id, entry );
                }
            }
            for( TagIndex<ID> index : indexes.values() )
            {
                index.finishIndexing();
            }
            target.saveOutstanding();

            lock.lockWrite();
            try
            {
                dataCache.removeChangeListener( buffer );
                if( target != persistence )
                {
                    persistence.replaceWith( target, indexes );
                }
                tagIndexes.clear();
                tagIndexes.putAll( indexes );
                for( SearchResultListener<ID> listener : updater.getListeners() )
                {
                    registerTokenListeners( listener, true );
                }
                buffer.replayTo( updater );
                updater.setPrimaryTag( countIds(), primaryTag );
            }
            finally
            {
                lock.unlockWrite();
            }
        }
        finally
        {
            dataCache.removeChangeListener( buffer );
        }
        updater.fireAfterReindex();
    }

    /**
     * @return the count of the different IDs in the index of the primary tag
     */
    private int countIds()
    {
        if( primaryTag == null )
        {
            return 0;
        }
        Set<Object> ids = new HashSet<>();
        for( Iterator<Object> it = createIdsIterator( primaryTag, true ); it.hasNext(); )
        {
            ids.add( it.next() );
        }
        return ids.size();
    }

    /**
     * The count of indexed IDs: those with a value in the first tag.
     *
     * @return the count, -1 while the indexes are built for the first time
     */
    public int getIndexCountOfIDs()
    {
        return updater.getMatchCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public SearchTag getTag( @Nonnull String field )
    {
        return tags.get( field );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<SearchTag> getTags()
    {
        return tagSet;
    }

    /**
     * @return the token matchers of this engine
     */
    @Nonnull
    public List<TokenMatcher<ID>> getTokenMatcher()
    {
        return tokenMatchers;
    }

    /**
     * @param tag a tag of this engine
     * @return its current index, or null for an unknown tag
     */
    @Nullable
    public TagIndex<ID> getTagIndex( @Nonnull SearchTag tag )
    {
        return tagIndexes.get( tag );
    }

    /**
     * Iterate the IDs that have a value in a tag, in the order of the values.
     *
     * @param tag the tag
     * @param ascending true for ascending values
     * @return the IDs; an ID with several values comes once per value
     */
    @SuppressWarnings( "unchecked" )
    @Nonnull
    public Iterator<Object> createIdsIterator( @Nonnull SearchTag tag, boolean ascending )
    {
        return getTagIndex( tag ).createIterator( ascending, TagIndex.IteratorType.ID, null, MATCH_ALL, null );
    }

    /**
     * Iterate the display values of the values of a tag that start with a token, in ascending order.
     *
     * @param tag the tag
     * @param token the start of the values, null or empty for all values
     * @param condition accepts the IDs whose values are used
     * @return the display values
     */
    @Nonnull
    public Iterator<String> createDisplayValuesIterator( @Nonnull SearchTag tag, @Nullable String token, @Nonnull Predicate<ID> condition )
    {
        TagIndex<ID> index = getTagIndex( tag );
        if( index == null )
        {
            return Collections.emptyIterator();
        }
        Comparable<?> start = null;
        if( token != null && !token.isEmpty() )
        {
            try
            {
                start = index.toComparable( token );
            }
            catch( RuntimeException ex )
            {
                // not a value of this tag, like a text for a number
                return Collections.emptyIterator();
            }
        }
        return index.createIterator( true, TagIndex.IteratorType.VALUES, start, condition, tag::getDisplayValue );
    }

    /**
     * Suggest fields and values for a partly typed search text.
     *
     * @param searchText the typed text
     * @param filter limits the suggestions
     * @return the suggestions, fields first
     */
    @Nonnull
    public List<SuggestedValue> getSuggestedValues( @Nullable String searchText, @Nonnull SuggestedValuesFilter<ID> filter )
    {
        lock.lockRead();
        try
        {
            return new ValueSuggester<>( this, filter ).suggest( searchText );
        }
        finally
        {
            lock.unlockRead();
        }
    }

    /**
     * Search the IDs that match a command.
     *
     * @param command the command
     * @return the IDs
     */
    @Nonnull
    public Set<ID> simpleSearch( @Nonnull SearchCommand command )
    {
        SetResultHolder<ID> holder = new SetResultHolder<>();
        execute( command, holder );
        return holder.toResult();
    }

    /**
     * Search the entries that match a command, the best hits first: those that match more alternatives, then those
     * that match in a field of higher priority, exact before partial matches, then by the value and the name.
     *
     * @param command the command
     * @return the ranked result; partial if the result limit was reached
     */
    @Nonnull
    public SearchResult<ID> search( @Nonnull SearchCommand command )
    {
        MapResultHolder<ID> holder = new MapResultHolder<>( this );
        execute( command, holder );
        Collection<IndexResultEntry<ID>> entries = holder.toResult();
        Map<String, Integer> weights = new HashMap<>();
        for( SearchTag tag : tags.values() )
        {
            weights.put( tag.getTag(), tag.getPriority() );
        }
        List<SearchResultEntry<ID>> list = new ArrayList<>( entries.size() );
        for( IndexResultEntry<ID> entry : entries )
        {
            Map<String, Object> cacheEntry = dataCache.getCacheEntry( entry.getId() );
            if( cacheEntry != null )
            {
                entry.setCacheEntry( cacheEntry );
                entry.computeScore( weights );
                list.add( entry );
            }
        }
        Collections.sort( list );
        return new SearchResult<>( list, holder.isLimitReached() );
    }

    /**
     * Register a listener that is told when the result of its command may have changed.
     *
     * @param listener the listener
     */
    public void addSearchResultListener( @Nonnull SearchResultListener<ID> listener )
    {
        listener.register( this );
        lock.lockRead();
        try
        {
            registerTokenListeners( listener, true );
        }
        finally
        {
            lock.unlockRead();
        }
        updater.addListener( listener );
    }

    /**
     * Remove a listener.
     *
     * @param listener the listener
     */
    public void removeSearchResultListener( @Nonnull SearchResultListener<ID> listener )
    {
        updater.removeListener( listener );
        lock.lockRead();
        try
        {
            registerTokenListeners( listener, false );
        }
        finally
        {
            lock.unlockRead();
        }
        listener.register( null );
    }

    /**
     * Register a listener at the indexes for the values its command looks for; a command without expressions listens
     * to all indexes.
     */
    private void registerTokenListeners( @Nonnull SearchResultListener<ID> listener, boolean add )
    {
        AndSearchExpression expression = listener.getCommand().getSearchExpression();
        if( expression.isEmpty() )
        {
            for( TagIndex<ID> index : tagIndexes.values() )
            {
                index.registerListener( listener, add );
            }
        }
        else
        {
            registerTokenListeners( expression, listener, add );
        }
    }

    private void registerTokenListeners( @Nonnull SearchExpression expression, @Nonnull SearchResultListener<ID> listener, boolean add )
    {
        switch( expression.getType() )
        {
            case And:
            case Or:
                for( SearchExpression part : (List<SearchExpression>)expression )
                {
                    registerTokenListeners( part, listener, add );
                }
                break;
            case Phrase:
                PhraseSearchExpression phrase = (PhraseSearchExpression)expression;
                for( String word : phraseWords( PhraseSearchExpression.normalize( phrase.getPhrase() ) ) )
                {
                    registerTokenListeners( new SearchCondition( phrase.getTag(), SearchTermOperator.StartsWith, word, true ), listener, add );
                }
                break;
            default:
                SearchCondition condition = (SearchCondition)expression;
                for( SearchTag tag : tagsOf( condition ) )
                {
                    TagIndex<ID> index = tagIndexes.get( tag );
                    try
                    {
                        index.handleTokenChangedListener( condition.getRightOperand(), condition, listener, add );
                    }
                    catch( RuntimeException ex )
                    {
                        // an operator without token listeners listens to all changes of the tag
                        index.registerListener( listener, add );
                    }
                }
        }
    }

    /**
     * @param condition a condition
     * @return the tags that the condition searches: the named tag, or all free text tags
     */
    @Nonnull
    private List<SearchTag> tagsOf( @Nonnull SearchCondition condition )
    {
        String left = condition.getLeftOperand();
        if( left == null )
        {
            List<SearchTag> textTags = new ArrayList<>();
            for( SearchTag tag : tags.values() )
            {
                if( tag.isSuggestedTag() && tag.getDataType().allowInTextSearch() )
                {
                    textTags.add( tag );
                }
            }
            return textTags;
        }
        SearchTag tag = tags.get( left );
        return tag == null ? Collections.emptyList() : Collections.singletonList( tag );
    }

    /**
     * @param normalizedPhrase a normalized phrase
     * @return its words
     */
    @Nonnull
    private static Set<String> phraseWords( @Nonnull String normalizedPhrase )
    {
        return TextSearchTokenizerWithoutNormalize.DEFAULT.tokens( normalizedPhrase, SearchTokenizer.SEARCH );
    }

    /**
     * Run a command into a result holder under the read lock.
     */
    private void execute( @Nonnull SearchCommand command, @Nonnull SearchResultHolder<ID> holder )
    {
        AndSearchExpression expression = SearchExpressionOrderer.movePhrasesToEnd( command.getSearchExpression() );
        lock.lockRead();
        try
        {
            if( expression.isEmpty() )
            {
                addAllIds( holder );
            }
            else
            {
                evaluateAnd( expression, holder );
            }
        }
        finally
        {
            lock.unlockRead();
        }
        holder.freeze();
    }

    /**
     * Add every ID that has a value in an index.
     */
    private void addAllIds( @Nonnull SearchResultHolder<ID> holder )
    {
        for( Map.Entry<SearchTag, TagIndex<ID>> entry : tagIndexes.entrySet() )
        {
            if( entry.getKey().getDataType() != SearchDataType.Api )
            {
                entry.getValue().getAllIds( holder, null );
            }
        }
    }

    /**
     * @param holder the holder of a search
     * @return an empty holder of the same kind for a part of the search
     */
    @SuppressWarnings( "unchecked" )
    @Nonnull
    private SearchResultHolder<ID> part( @Nonnull SearchResultHolder<ID> holder )
    {
        SearchResultHolder<ID> part = holder.copyHolder();
        part.beginEdit();
        return part;
    }

    private void evaluate( @Nonnull SearchExpression expression, @Nonnull SearchResultHolder<ID> holder )
    {
        switch( expression.getType() )
        {
            case And:
                evaluateAnd( (AndSearchExpression)expression, holder );
                break;
            case Or:
                for( SearchExpression alternative : (OrSearchExpression)expression )
                {
                    SearchResultHolder<ID> part = part( holder );
                    evaluate( alternative, part );
                    part.commitEdit();
                    holder.addAllFrom( part );
                }
                break;
            case Phrase:
                evaluateAnd( Collections.singletonList( expression ), holder );
                break;
            default:
                evaluateCondition( (SearchCondition)expression, holder );
        }
    }

    /**
     * All expressions must match. A phrase is searched as its words, then the entries whose values of its tag or free
     * text values don't contain the phrase are removed.
     */
    private void evaluateAnd( @Nonnull List<SearchExpression> expressions, @Nonnull SearchResultHolder<ID> holder )
    {
        boolean first = true;
        for( SearchExpression expression : expressions )
        {
            if( expression.getType() == SearchExpression.Type.Phrase )
            {
                String tag = ((PhraseSearchExpression)expression).getTag();
                String phrase = PhraseSearchExpression.normalize( ((PhraseSearchExpression)expression).getPhrase() );
                for( String word : phraseWords( phrase ) )
                {
                    first = and( new SearchCondition( tag, SearchTermOperator.StartsWith, word, true ), holder, first );
                }
                if( first )
                {
                    // a phrase without words finds nothing
                    return;
                }
                holder.filter( id -> containsPhrase( id, tag, phrase ) );
            }
            else
            {
                first = and( expression, holder, first );
            }
            if( holder.isEmpty() )
            {
                return;
            }
        }
    }

    /**
     * @return false, the holder has a result now
     */
    private boolean and( @Nonnull SearchExpression expression, @Nonnull SearchResultHolder<ID> holder, boolean first )
    {
        if( first )
        {
            evaluate( expression, holder );
        }
        else
        {
            SearchResultHolder<ID> part = part( holder );
            evaluate( expression, part );
            part.commitEdit();
            holder.retainAllFrom( part );
        }
        return false;
    }

    private void evaluateCondition( @Nonnull SearchCondition condition, @Nonnull SearchResultHolder<ID> holder )
    {
        String left = condition.getLeftOperand();
        if( left != null && !tags.containsKey( left ) )
        {
            for( TokenMatcher<ID> matcher : tokenMatchers )
            {
                if( matcher.getTag().equals( left ) )
                {
                    addAllIds( holder );
                    holder.filter( id -> matcher.matches( id, condition ) );
                    return;
                }
            }
            // an unknown field finds nothing
            return;
        }
        List<SearchTag> searchTags = tagsOf( condition );
        Object value = condition.getRightOperand();
        SearchTermOperator operator = condition.getOperator();
        if( operator == SearchTermOperator.Unequals && (left == null || tags.get( left ).useSubtractSearchExpression( operator )) )
        {
            // all IDs of the tags without those that have the value
            SetResultHolder<ID> equal = new SetResultHolder<>();
            SearchCondition equals = new SearchCondition( condition, SearchTermOperator.Equals );
            for( SearchTag tag : searchTags )
            {
                tagIndexes.get( tag ).searchToken( value, equals, equal );
                tagIndexes.get( tag ).getAllIds( holder, condition );
            }
            equal.freeze();
            Set<ID> excluded = equal.toResult();
            holder.filter( id -> !excluded.contains( id ) );
            return;
        }
        if( value == null && operator != SearchTermOperator.Equals && operator != SearchTermOperator.Unequals )
        {
            return;
        }
        for( SearchTag tag : searchTags )
        {
            tagIndexes.get( tag ).searchToken( value, condition, holder );
        }
    }

    /**
     * @return true if a value of type String of the named tag, or without a name of a free text tag, of the entry
     *         contains the normalized phrase
     */
    private boolean containsPhrase( @Nonnull ID id, @Nullable String tagName, @Nonnull String phrase )
    {
        Map<String, Object> entry = dataCache.getCacheEntry( id );
        if( entry != null )
        {
            for( SearchTag tag : tagsOf( new SearchCondition( tagName, SearchTermOperator.Equals, phrase ) ) )
            {
                if( tag.getDataType() == SearchDataType.String && tag.isPhraseContainsIn( phrase, entry.get( tag.getTag() ) ) )
                {
                    return true;
                }
            }
        }
        return false;
    }
}
