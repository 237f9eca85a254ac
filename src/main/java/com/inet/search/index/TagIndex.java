package com.inet.search.index;

import com.inet.cache.MemoryStoreMap;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.io.IOException;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Index for a tag inside the IndexSearchEngine
 *
 * @param <ID> id or type
 */
public abstract class TagIndex<ID>
{
    /**
     * The key of the version to save on disk.<br>
     */
    protected static final String VERSION = "version";

    /**
     * The underlying data type class to save on disk.<br>
     */
    protected static final String DATATYPE = "datatype";

    /**
     * The data id class to save on disk.<br>
     */
    protected static final String ID_DATATYPE = "iddatatype";

    @Nonnull
    private final SearchTag searchTag;
    // static cached indexes for the map data of the tags
    private static final MemoryStoreMap<Map<? extends Object, String>, LeafNode> indexCache = new MemoryStoreMap<Map<? extends Object, String>, LeafNode>(
        900, true );

    private CopyOnWriteArrayList<SearchResultListener<ID>> listeners;

    protected TagIndex( @Nonnull SearchTag searchTag )
    {
        this.searchTag = searchTag;
    }

    /**
     * @return true if this index is newly created and empty
     */
    protected abstract boolean isNew();

    protected String getTag()
    {
        return searchTag.getTag();
    }

    /**
     * The real (index) DataType of the tags.
     *
     * @return SearchDataType
     */
    protected @Nonnull SearchDataType getDataType()
    {
        return searchTag.getDataType();
    }

    /**
     * The real (index) java data class of the tags.
     *
     * @return Class
     */
    protected Class<?> getDataClass()
    {
        // Maps the index type to the Java class of its tokens; Date tokens are Long. Api is not
        // listed and throws here.
        switch( getDataType() )
        {
            case String:
            case ID:
            case StringMap:
                return String.class;
            case Long:
            case Date:
                return Long.class;
            case Integer:
            case IntegerMap:
                return Integer.class;
            case Double:
                return Double.class;
            default :
                throw new IllegalStateException( "Unknown data type: " + getDataType() );
        }
    }

    protected SearchTag getSearchTag()
    {
        return searchTag;
    }

    /**
     * Builds one token index over the display values of the tag's map data, so that partial text
     * input can be resolved to map keys. The cache is static, so it is shared by all tag indexes
     * whose map data is used as the same cache key.
     */
    IndexNode getCachedIndex()
    {
        Map<? extends Object, String> data = getSearchTag().getMapData();
        LeafNode index = indexCache.get( data );
        if( index == null )
        {
            synchronized( indexCache )
            {
                // double check for sync access
                index = indexCache.get( data );
                // Checked again under the lock so that two threads missing at the same time build
                // the index only once.
                if( index == null )
                {
                    SearchTokenizer whiteSpaceTokenizer = TextSearchTokenizer.DEFAULT;
                    SearchTokenizer tokenizer = getSearchTag().getTokenizer();

                    index = new LeafNode<>( null, IdType.COMPARABLE );
                    for( Map.Entry<? extends Object, String> entry : data.entrySet() )
                    {
                        // Map keys must be Comparable; any other key type fails here with a
                        // ClassCastException.
                        Comparable<?> id = (Comparable<?>)entry.getKey();
                        String text = entry.getValue();
                        // create tokens for the index with the default tokenizer
                        for( String token : whiteSpaceTokenizer.tokens( text, SearchTokenizer.INDEXING ) )
                        {
                            if( token.length() > 0 )
                            {
                                index.insert( id, normalizeToken( token ) );
                            }
                        }
                        // create tokens for the index with user configured tokens, like words
                        if( tokenizer != null )
                        {
                            for( String token : tokenizer.tokens( text, SearchTokenizer.SEARCH ) )
                            {
                                if( token.length() > 0 )
                                {
                                    index.insert( id, normalizeToken( token ) );
                                }
                            }
                        }
                        // fully quoted token
                        if( !StringFunctions.isEmpty( text ) )
                        {
                            index.insert( id, normalizeToken( text ) );
                        }
                    }
                    // The index is put into the cache only after all entries are added, so a
                    // lookup never returns a half-built index.
                    indexCache.put( data, index );
                }
            }
        }
        return index;
    }

    /**
     * Tokens are cut to their first 100 characters and then lower-cased with the default locale,
     * e.g. a 150-character "ABC..." becomes a 100-character "abc...". Indexed tokens and search
     * tokens must both go through this method to compare equal.
     */
    private static @Nonnull String normalizeToken( String token )
    {
        // limit the length and use lower case only
        if( token.length() > 100 )
        {
            token = token.substring( 0, 100 );
        }
        return token.toLowerCase();
    }

    /**
     * Add a indexable entry.
     *
     * @param id the id of the value
     * @param value to index
     */
    void add( ID id, @Nullable Object value )
    {
        try
        {
            switch( searchTag.getDataType() )
            {
                case String :
                case ID :
                case StringMap :
                    addTokens( id, searchTag.getTokenizer().tokens( value, SearchTokenizer.INDEXING ) );
                    break;
                default :
                    addTokens( id, value );
                    break;
            }
        }
        catch( Throwable exc )
        {
            // need more details here
            throw new IllegalArgumentException(
                "Invalid value for " + getTag() + ", index type: " + searchTag.getDataType() + ", id: " + id
                    + ", value: " + value,
                exc );
        }
    }

    /**
     * Prepare a value or collection of values for insert into index.
     *
     * @param id the id of the value
     * @param value to index
     * @return value after normalization
     */
    Object toIndexValue( ID id, @Nullable Object value )
    {
        switch( searchTag.getDataType() )
        {
            case String :
            case ID :
            case StringMap :
                return searchTag.getTokenizer().tokens( value, SearchTokenizer.INDEXING );
            default :
                return value;
        }
    }

    /**
     * Add a indexable entry.
     *
     * @param id the id of the value
     * @param value to index
     */
    void addTokens( ID id, @Nullable Object value )
    {
        try
        {
            addEach( id, value );
            // Listeners are notified once after all tokens of the value are added. When a
            // conversion fails part way, tokens added before the failure stay in the index and no
            // notification is sent.
            notifyListeners();
        }
        catch( Throwable exc )
        {
            // need more details here
            throw new IllegalArgumentException(
                "Invalid value for " + getTag() + ", index type: " + searchTag.getDataType() + ", id: " + id
                    + ", value: " + value,
                exc );
        }
    }

    /**
     * Add the token of a value, or of each element of a collection, without notifying the listeners.
     *
     * @param id the id of the value
     * @param value the value or a collection of values
     */
    private void addEach( ID id, @Nullable Object value )
    {
        if( value instanceof Collection )
        {
            for( Object v : (Collection<?>)value )
            {
                addToken( id, toComparable( v ) );
            }
        }
        else
        {
            addToken( id, toComparable( value ) );
        }
    }

    void updateValue( ID id, Object oldValue, Object newValue )
    {
        // Equal values, including both null, change nothing and trigger no notification.
        if( Objects.equals( oldValue, newValue ) )
        {
            return;
        }
        switch( searchTag.getDataType() )
        {
            case String :
            case ID :
            case StringMap :
                Set<String> oldValues = searchTag.getTokenizer().tokens( oldValue, SearchTokenizer.INDEXING );
                Set<String> newValues = searchTag.getTokenizer().tokens( newValue, SearchTokenizer.INDEXING );
                // For string types only the difference of the token sets is applied, so tokens
                // shared by the old and new value stay in the index.
                for( String v : newValues )
                {
                    if( !oldValues.contains( v ) )
                    {
                        addToken( id, toComparable( v ) );
                    }
                }
                for( String v : oldValues )
                {
                    if( !newValues.contains( v ) )
                    {
                        removeToken( id, toComparable( v ) );
                    }
                }
                break;
            default :
                if( oldValue instanceof Collection )
                {
                    // When the old value is a Collection, the new value must be a non-null
                    // Collection too.
                    Collection<?> oldValues2 = (Collection<?>)oldValue;
                    Collection<?> newValues2 = (Collection<?>)newValue;
                    for( Object v : oldValues2 )
                    {
                        if( !newValues2.contains( v ) )
                        {
                            removeToken( id, toComparable( v ) );
                        }
                    }
                    for( Object v : newValues2 )
                    {
                        if( !oldValues2.contains( v ) )
                        {
                            addToken( id, toComparable( v ) );
                        }
                    }
                }
                else
                {
                    // A single value is removed before the new one is added; a null value converts
                    // to a null token.
                    removeToken( id, toComparable( oldValue ) );
                    addEach( id, newValue );
                }
                break;
        }
        notifyListeners();
    }

    /**
     * Add token entry to the index.
     *
     * @param id of the document
     * @param token to index
     * @return true if the index does not already exist
     */
    protected abstract boolean addToken( ID id, @Nullable Comparable<?> token );

    protected abstract boolean removeToken( ID id, @Nullable Comparable<?> token );

    /**
     * Do the search for a unique token.
     *
     * @param token token to search for
     * @param condition the condition which holds the search term
     * @param result holder
     */
    protected void searchToken( @Nonnull Object token, SearchCondition condition, SearchResultHolder<ID> result )
    {
        String tokenText = null;
        Object searchToken;
        try
        {
            SearchTermOperator searchOperator = condition.getOperator();
            switch( searchOperator )
            {
                // Each element of the collection is searched as Equals into the same result
                // holder, so the hits of all elements are merged; tokenText stays null for these
                // searches.
                case IN :
                {
                    SearchCondition equalsCondition =
                        new SearchCondition( condition, SearchTermOperator.Equals );
                    for( Object t : (Collection<?>)token )
                    {
                        search( toComparable( t ), equalsCondition, result, tokenText );
                    }
                    return;
                }
                case BETWEEN :
                case NOT_BETWEEN :
                    // BETWEEN and NOT_BETWEEN expect an array with the lower bound at index 0 and
                    // the upper bound at index 1; both are converted to the index type.
                    Object[] ranges = (Object[])token;
                    searchToken = new Object[]{toComparable( ranges[0] ), toComparable( ranges[1] )};
                    break;
                default :
                    tokenText = String.valueOf( token );
                    switch( getDataType() )
                    {
                        case IntegerMap :
                        case StringMap :
                            // the search text is compared with the display values of the map data:
                            // 1. exact match of the normalized text
                            // 2. partial match for the other operators
                            if( condition.isFromTextExpression() )
                            {
                                if( searchOperator == SearchTermOperator.Equals )
                                {
                                    // fully quoted value
                                    String tone = PhraseSearchExpression.normalize( tokenText );
                                    for( Map.Entry<? extends Object, String> entry : getSearchTag().getMapData().entrySet() )
                                    {
                                        if( tone.equals( PhraseSearchExpression.normalize(
                                            entry.getValue() ) ) )
                                        {
                                            search( toComparable( entry.getKey() ), condition, result, tokenText );
                                        }
                                    }
                                    // With showAlsoNonMapValues a StringMap may also hold values
                                    // that are not map keys, so the raw text is searched as well,
                                    // in addition to every key with a matching display value.
                                    if( getSearchTag().showAlsoNonMapValues()
                                        && getDataType() == SearchDataType.StringMap )
                                    {
                                        search( toComparable( tokenText ), condition, result, tokenText );
                                    }
                                    return;
                                }
                                else
                                {
                                    // compare with the first matching normalized display value
                                    if( !searchTag.useDisplaynamesForComparisonSign()
                                        && searchOperator != SearchTermOperator.StartsWith
                                        && searchOperator != SearchTermOperator.Contains )
                                    {
                                        String tone = PhraseSearchExpression.normalize( tokenText );
                                        for( Map.Entry<? extends Object, String> entry : getSearchTag().getMapData().entrySet() )
                                        {
                                            if( tone.equals( PhraseSearchExpression.normalize(
                                                entry.getValue() ) ) )
                                            {
                                                search( toComparable( entry.getKey() ), condition, result,
                                                    tokenText );
                                                // Only the key of the first entry whose normalized
                                                // display value matches is searched; later entries
                                                // with the same display value are ignored for
                                                // comparison operators.
                                                return;
                                            }
                                        }
                                        // No map entry has this display value, so every stored
                                        // value is unequal to it; a GE search from the lowest
                                        // possible value (Integer.MIN_VALUE for IntegerMap, the
                                        // empty string for StringMap) selects every entry instead.
                                        if( searchOperator == SearchTermOperator.Unequals )
                                        {
                                            if( getDataType() == SearchDataType.IntegerMap )
                                            {
                                                search( Integer.MIN_VALUE, new SearchCondition( condition,
                                                    SearchTermOperator.GE ), result, tokenText );
                                            }
                                            else
                                            {
                                                search( "", new SearchCondition( condition,
                                                    SearchTermOperator.GE ), result, tokenText );
                                            }
                                        }
                                        // When no display value matches, any operator other than
                                        // Unequals ends here without adding hits.
                                        return;
                                    }
                                    // go through partial matches
                                    ResultCollector<Comparable<?>> collector = new ResultCollector<>();
                                    getCachedIndex().searchValue(
                                        normalizeToken( tokenText ), condition, collector, getTag(), tokenText );
                                    collector.complete();
                                    SearchCondition equalsCondition =
                                        new SearchCondition( condition, SearchTermOperator.Equals );
                                    for( Comparable<?> t : collector.results )
                                    {
                                        search( t, equalsCondition, result, tokenText );
                                    }
                                    return;
                                }
                            }
                        break;
                        default :
                    }
                    // Map types from a non-text expression, and all other types, fall through to
                    // here and are converted like a stored value, so search tokens and index
                    // tokens use the same normalization.
                    searchToken = toComparable( token );
            }
        }
        catch( NumberFormatException exc )
        {
            // A value that can't be converted to the column type, such as "abc" on an Integer tag,
            // gives no hits instead of an error; it is logged at debug level only when the
            // condition has a left operand.
            if( condition.getLeftOperand() != null )
            {
                IndexSearchEngine.LOGGER.debug( condition.getLeftOperand() + ": ", exc );
            }
            //Error occur. Ignore that
            return;
        }
        search( searchToken, condition, result, tokenText );
    }

    /**
     * Do the search.
     *
     * @param searchToken token to search for
     * @param condition the condition which holds the search term
     * @param result holder
     * @param tokenText the token as String
     */
    protected abstract void search( Object searchToken, SearchCondition condition,
                                    SearchResultHolder<ID> result, String tokenText );

    @Nullable Comparable<?> toComparable( Object token ) throws NumberFormatException, IllegalStateException
    {
        return convertToken( token, searchTag );
    }

    /**
     * @param token to convert
     * @param searchTag to get the right conversion of the token
     * @return the comparable token
     * @throws NumberFormatException if the token can't be converted to a number
     * @throws IllegalStateException if the searchTag.getDataType() is invalid
     */
    public static @Nullable Comparable<?> convertToken( @Nullable Object token,
                                                        @Nonnull SearchTag searchTag ) throws NumberFormatException,
        IllegalStateException
    {
        if( token == null )
        {
            return null;
        }
        switch( searchTag.getDataType() )
        {
            case String :
                return normalizeToken( String.valueOf( token ) );
            case ID :
                return String.valueOf( token );
            case StringMap :
                // Without showAlsoNonMapValues the value is a map key and is kept exactly as
                // given; with it, free text may be stored too, so the value is normalized like a
                // String token.
                if( !searchTag.showAlsoNonMapValues() )
                {
                    return String.valueOf( token );
                }
                return normalizeToken( String.valueOf( token ) );
            case Long :
            case Date :
                // Values that are not Long objects go through their string form, e.g. Integer 5
                // becomes "5" and then 5L; text such as "abc" throws NumberFormatException.
                if( token.getClass() != Long.class )
                {
                    return Long.valueOf( String.valueOf( token ) );
                }
                return (Long)token;
            case Double :
                {
                    if( token.getClass() == Double.class )
                    {
                        return (Double)token;
                    }
                    // Text is parsed with the number format of the client's thread locale, so
                    // "1,5" reads as 1.5 under a locale with a decimal comma; NumberFormat.parse
                    // also accepts a leading number and ignores trailing text.
                    String text = token.toString();
                    try
                    {
                        NumberFormat nformat = NumberFormat.getInstance( ClientLocale.getThreadLocale() );
                        Number number = nformat.parse( text );
                        // NumberFormat returns a Long for integral input, e.g. "3" gives 3L, which
                        // is widened to 3.0 so that every token of this type is a Double.
                        if( number.getClass() != Double.class )
                        {
                            return Double.valueOf( number.doubleValue() );
                        }
                        return (Double)number;
                    }
                    catch( ParseException exc )
                    {
                        throw new NumberFormatException( text );
                    }
                }
            case Integer :
            case IntegerMap :
                if( token.getClass() == Integer.class )
                {
                    return Integer.valueOf( ( (Integer)token ).intValue() );
                }
                // Booleans are indexed as 1 for true and 0 for false.
                if( token.getClass() == Boolean.class )
                {
                    return Integer.valueOf( ( (Boolean)token ).booleanValue() ? 1 : 0 );
                }
                return Integer.valueOf( String.valueOf( token ) );
            case Api :
                // Api values are used unchanged and must already be Comparable.
                return (Comparable<?>)token;
            default :
                throw new IllegalStateException( "Unknown data type: " + searchTag.getDataType() );
        }
    }

    // Returns all ids in the index. Used for search conditions like :test != 1
    // which need all ids
    protected abstract void getAllIds( SearchResultHolder<ID> result, SearchCondition condition );

    void removeValue( ID id, Object value )
    {
        switch( searchTag.getDataType() )
        {
            case String :
            case ID :
            case StringMap :
                for( String v : searchTag.getTokenizer().tokens( value, SearchTokenizer.INDEXING ) )
                {
                    removeToken( id, toComparable( v ) );
                }
                break;
            default :
                if( value instanceof Collection )
                {
                    for( Object v : (Collection<?>)value )
                    {
                        removeToken( id, toComparable( v ) );
                    }
                }
                else
                {
                    removeToken( id, toComparable( value ) );
                }
                break;
        }
        notifyListeners();
    }

    protected abstract void finishIndexing();

    protected abstract Object getMinToken();

    protected abstract Object getMaxToken();

    protected abstract <T> @Nonnull Iterator<T> createIterator( boolean sortAscending, @Nonnull IteratorType type,
                                                                @Nullable Comparable<?> startIndex,
                                                                @Nonnull Predicate<ID> filter,
                                                                @Nullable final Function<Object, String> replaceToTag );

    /**
     * The list is created lazily under this lock; being copy-on-write, notifyListeners iterates
     * over a snapshot while listeners are added or removed.
     */
    void registerListener( SearchResultListener<ID> listener, boolean add )
    {
        synchronized( this )
        {
            if( listeners == null )
            {
                listeners = new CopyOnWriteArrayList<>();
            }
            if( add )
            {
                listeners.add( listener );
            }
            else
            {
                listeners.remove( listener );
            }
        }
    }

    private void notifyListeners()
    {
        if( listeners != null )
        {
            for( SearchResultListener<?> listener : listeners )
            {
                listener.markPossibleChanged();
            }
        }
    }

    protected abstract void handleTokenChangedListener( @Nonnull Comparable<?> token,
                                                        @Nonnull SearchResultListener<ID> listener, boolean add );

    protected abstract void handleTokenChangedListener( @Nonnull ListenerTokenMatcher tokenMatcher,
                                                        @Nonnull SearchResultListener<ID> listener, boolean add );

    /**
     * Handle the token of a search condition for change listener.
     *
     * @param token to convert to comparable
     * @param condition the condition
     * @param listener handle changes for
     * @param add true if it is a add, false if it is a remove
     */
    protected void handleTokenChangedListener( Object token, SearchCondition condition,
                                               @Nonnull SearchResultListener<ID> listener, boolean add )
    {
        // A null token is replaced by the NULL sentinel so that a listener can still be registered
        // for searches on missing values.
        if( token == null )
        {
            // handle search for comparable "null"
            token = NULL;
        }
        SearchTermOperator operator = condition.getOperator();
        switch( operator )
        {
            case BETWEEN :
                // For dates only the start of the range is observed, as a GE condition; every
                // other BETWEEN keeps the array token and its operator for the
                // ListenerTokenMatcher.
                if( getDataType() == SearchDataType.Date )
                {
                    // for dates only the start of the range is observed
                    try
                    {
                        token = toComparable( ( (Object[])token )[0] );
                    }
                    catch( NumberFormatException exc )
                    {
                        // just ignore this
                        return;
                    }
                    operator = SearchTermOperator.GE;
                    // continue to use the first operand
                }
            break;
            case IN :
                // register every value as an Equals condition
                SearchCondition equalsCondition = new SearchCondition( condition, SearchTermOperator.Equals );
                // The recursive registrations for all elements are made under this lock, so they
                // happen as one step with respect to registerListener.
                synchronized( this )
                {
                    for( Object t : (Collection<?>)token )
                    {
                        handleTokenChangedListener( t, equalsCondition, listener, add );
                    }
                }
                return;
            case StartsWith :
            case Contains :
            case GE :
            case GT :
            case LE :
            case LT :
            case Unequals :
                // handle partial key search on left side
                switch( getDataType() )
                {
                    case IntegerMap :
                    case StringMap :
                        // the search text is compared with the display values of the map data
                        if( condition.isFromTextExpression() )
                        {
                            // go through partial matches
                            ResultCollector<Comparable<?>> collector = new ResultCollector<>();
                            // The partial match is collected with an Equals condition, whatever
                            // the original operator, to find the candidate map keys.
                            getCachedIndex().searchValue(
                                normalizeToken( String.valueOf( token ) ), new SearchCondition( condition, SearchTermOperator.Equals ), collector,
                                getTag(), null );
                            collector.complete();
                            Set<Comparable<?>> collectedHits = collector.results;
                            // When no display value matches, no listener is registered at all.
                            if( collectedHits.isEmpty() )
                            {
                                // no result just exit
                                return;
                            }
                            switch( operator )
                            {
                                case StartsWith :
                                case Contains :
                                    // left side partial key search with operator "~" or "^="
                                    // listen for all hits as an IN condition
                                    handleTokenChangedListener( collectedHits, new SearchCondition(
                                        condition.getLeftOperand(), SearchTermOperator.IN,
                                        collectedHits ), listener, add );
                                    return;
                                default :
                                    // use the first hit only
                                    token = collectedHits.iterator().next();
                            }
                        }
                        break;
                    default :
                }
                switch( operator )
                {
                    case StartsWith :
                    case Contains :
                        // StartsWith and Contains can only apply to String data; for other data
                        // classes no listener is registered.
                        if( getDataClass() != String.class )
                        {
                            return;
                        }
                        break;
                    default :
                }
                // check for invalid datatypes like a ">" search to the bool column
                try
                {
                    token = toComparable( token );
                }
                catch( NumberFormatException exc )
                {
                    // just ignore this
                }
                // A failed conversion leaves the token in its original type, so this check drops
                // it, e.g. a ">" with text on an Integer tag; Date tokens must be Long here, as
                // getDataClass maps Date to Long.
                if( !getDataClass().isInstance( token ) )
                {
                    return;
                }
            break;
            case Equals :
                switch( getDataType() )
                {
                    case StringMap :
                    case IntegerMap :
                        // A listener is registered for every map key whose normalized display
                        // value equals the text; with no matching display value nothing is
                        // registered.
                        if( condition.isFromTextExpression() )
                        {
                            // create listeners for every map key with a matching normalized display value
                            String tone = PhraseSearchExpression.normalize( String.valueOf( token ) );
                            for( Map.Entry<? extends Object, String> entry : getSearchTag().getMapData().entrySet() )
                            {
                                if( tone.equals( PhraseSearchExpression.normalize( entry.getValue() ) ) )
                                {
                                    SearchCondition equals = new SearchCondition( getTag(), SearchTermOperator.Equals,
                                        entry.getKey() );
                                    handleTokenChangedListener( entry.getKey(), equals, listener, add );
                                }
                            }
                            return;
                        }
                }
                // The sentinel is matched by identity, so only this exact constant skips the
                // conversion; a string with the same content is converted like any other token.
                if( token == NULL )
                {
                    // we have the special comparable null value. its not supported to convert a string to this
                    // so we dont check anything and just add the listener
                }
                else
                {
                    try
                    {
                        token = toComparable( token );
                    }
                    catch( NumberFormatException exc )
                    {
                        // just ignore this
                        return;
                    }
                }
                handleTokenChangedListener( (Comparable<?>)token, listener, add );
                return;
            default :
                throw new UnsupportedOperationException( operator + ":" + token );
        }

        // Reached only by BETWEEN and the comparison operators, with the token converted and the
        // operator possibly rewritten above.
        handleTokenChangedListener( new ListenerTokenMatcher( token, operator ), listener, add );
    }

    protected void dumpTo( PrintStream printStream ) throws IOException
    {
        printStream.println( "\t" + this );
    }

    /**
     * Dummy token to compare with to handle null values.<br>
     */
    public static final Comparable<?> NULL = "null.88487u7u6fodk4fcum69y";

    public enum IteratorType
    {
        ID, VALUES, ENTRY
    }
}
