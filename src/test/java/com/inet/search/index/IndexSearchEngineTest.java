/*
 * Tests the index search engine over a small in-memory cache of four records, each with a name, a
 * date and a number. The Cache subclass keeps the records in insertion order and tells its
 * listeners about each put or remove. The engine relies on those listeners to keep its index
 * current after the first full reindex. createEngine binds a cache and a persistence to three
 * search tags, and search turns a query text into a command and returns the hit ids in result
 * order. The first test waits for reIndexAsync before querying; the second indexes once, saves,
 * then builds a new engine over the same persistence and checks that it answers without walking
 * the cache.
 */
package com.inet.search.index;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.Scope;
import com.inet.persistence.Persistence;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchDataType;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.TextSearchCommandBuilder;

public class IndexSearchEngineTest
{
    /**
     * Records with a name, a date and a number, by Integer id; changes are told to the listeners.
     */
    static class Cache extends AbstractSearchDataCache<Integer>
    {
        /**
         * Records by id in insertion order; the LinkedHashMap keeps iterator() order stable, so a
         * reindex visits ids 1 to 4 in the order createCache put them.
         */
        final Map<Integer, Map<String, Object>> entries = new LinkedHashMap<>();

        /**
         * Counts iterator() calls; answersAfterRestart expects 0 to show that the restarted engine
         * loaded its stored index instead of walking the cache.
         */
        int iterations;

        /**
         * The month is 1-based and shifted to the 0-based month of GregorianCalendar, so month 1
         * becomes calendar month 0, January; the date is stored as epoch milliseconds in the
         * default time zone.
         */
        void put( int id, String name, int year, int month, int day, int number )
        {
            Map<String, Object> entry = new HashMap<>();
            entry.put( "name", name );
            entry.put( "date", new GregorianCalendar( year, month - 1, day ).getTimeInMillis() );
            entry.put( "number", number );
            // put returns the replaced record or null, and that decides below between entryAdded
            // for a new id and entryChanged with the old map.
            Map<String, Object> old = entries.put( id, entry );
            for( SearchDataCacheChangeListener<Integer> listener : getListeners() )
            {
                if( old == null )
                {
                    listener.entryAdded( id, entry );
                }
                else
                {
                    listener.entryChanged( id, old, entry );
                }
            }
        }

        void remove( int id )
        {
            // For an unknown id old is null, and the listeners are still told with that null.
            Map<String, Object> old = entries.remove( id );
            for( SearchDataCacheChangeListener<Integer> listener : getListeners() )
            {
                listener.entryRemoved( id, old );
            }
        }

        @Override
        public Map<String, Object> getCacheEntry( Integer id )
        {
            return entries.get( id );
        }

        @Override
        public Iterator<Integer> iterator()
        {
            // Hands out an iterator over a copy of the keys, so put and remove may run while the
            // engine walks it without a ConcurrentModificationException.
            iterations++;
            return new ArrayList<>( entries.keySet() ).iterator();
        }
    }

    /**
     * Three names contain foo: record 1 starts with it as a word, record 3 has it as its second
     * word, and record 2 only as a word prefix; the numbers 5, 12, 30 and 7 put two records above
     * 10 and two below.
     */
    static Cache createCache()
    {
        Cache cache = new Cache();
        cache.put( 1, "Foo Bar", 2020, 1, 10, 5 );
        cache.put( 2, "Food", 2020, 2, 15, 12 );
        cache.put( 3, "Alice Foo", 2020, 1, 20, 30 );
        cache.put( 4, "Nancy", 2021, 3, 1, 7 );
        return cache;
    }

    static IndexSearchEngine<Integer> createEngine( SearchIndexPersistence<Integer> persistence, Cache cache ) throws Exception
    {
        // Date and number are typed as Date and Integer so that the date range and the > and <
        // comparisons below apply to them; name is plain text.
        List<SearchTag> tags = List.of( new SearchTag( "name", 10, () -> "Name" ),
                                        new SearchTag( "date", SearchDataType.Date, false, 5, () -> "Date" ),
                                        new SearchTag( "number", SearchDataType.Integer, false, 5, () -> "Number" ) );
        return new IndexSearchEngine<>( persistence, new IdType<>( Integer.class, 'A' ), cache, tags, null );
    }

    static List<Integer> search( IndexSearchEngine<Integer> engine, String text )
    {
        // Keeps only the ids, in the order of the result entries, so the assertions also check
        // ranking.
        return engine.search( new TextSearchCommandBuilder( engine, text ).build() ).getEntries().stream().map( SearchResultEntry::getId ).collect( Collectors.toList() );
    }

    /**
     * The engine builds its index from the cache and answers field, free text, phrase, date range, comparison, or and
     * contains searches in rank order; it suggests fields and values; it follows added, changed and removed records.
     */
    @Test
    public void searchAndFollowChanges( @TempDir File dir ) throws Exception
    {
        Cache cache = createCache();
        IndexSearchEngine<Integer> engine = createEngine( new FileSearchIndexPersistence<>( dir ), cache );
        // The queries below need the index built from all four records, so the reindex future is
        // awaited first.
        engine.reIndexAsync().get();
        // Date text in queries is read in the client locale, so the US scope makes the US short
        // dates of the range below parse.
        try( Scope scope = ClientLocale.scope( Locale.US ) )
        {
            // exact matches first, the one whose value starts with the term before the other
            assertEquals( List.of( 1, 3, 2 ), search( engine, "name:foo" ) );
            assertEquals( List.of( 1 ), search( engine, "foo bar" ) );
            assertEquals( List.of( 3 ), search( engine, "\"alice foo\"" ) );
            assertEquals( List.of(), search( engine, "\"foo alice\"" ) );
            assertEquals( List.of( 3 ), search( engine, "name:'Alice Foo'" ) );
            assertEquals( List.of(), search( engine, "name:'foo alice'" ) );
            DateFormat format = DateFormat.getDateInstance( DateFormat.SHORT, Locale.US );
            // The range spans the first month of 2020, so records 1 and 3 match and record 2,
            // dated a month later, does not.
            String range = format.format( new GregorianCalendar( 2020, 0, 1 ).getTime() ) + '-' + format.format( new GregorianCalendar( 2020, 0, 31 ).getTime() );
            assertEquals( List.of( 1, 3 ), search( engine, "date:" + range ) );
            // Comparisons are strict: 12 and 30 are above 10, 5 and 7 below, and no record holds
            // 10 itself.
            assertEquals( List.of( 2, 3 ), search( engine, "number:>10" ) );
            assertEquals( List.of( 1, 4 ), search( engine, "number:<10" ) );
            assertEquals( List.of( 3, 4 ), search( engine, "alice or nancy" ) );
            // The wildcard finds the same three names as name:foo, in a different order.
            assertEquals( List.of( 3, 1, 2 ), search( engine, "name:*oo" ) );
            assertEquals( 4, engine.getIndexCountOfIDs() );

            // Both the field whose label starts with the text and the lower-case indexed value
            // nancy are suggested.
            List<String> suggestions = engine.getSuggestedValues( "na", new SuggestedValuesFilter<>() ).stream().map( SuggestedValue::getKey ).collect( Collectors.toList() );
            assertEquals( List.of( "field:Name:", "value:nancy" ), suggestions );

            // These changes reach the index only through the listeners, with no reindex: record 5
            // is new, record 4 is renamed so it now contains foo, and record 1 is removed.
            cache.put( 5, "Foobar", 2022, 1, 1, 1 );
            cache.put( 4, "Fooey", 2021, 3, 1, 7 );
            cache.remove( 1 );
            assertEquals( List.of( 3, 5, 2, 4 ), search( engine, "name:foo" ) );
            // An empty query matches every indexed id, which shows that record 1 left the index
            // and record 5 entered it.
            assertEquals( Set.of( 2, 3, 4, 5 ), engine.simpleSearch( new TextSearchCommandBuilder( engine, "" ).build() ) );
        }
        FileBackedTagIndex.flushAll();
    }

    /**
     * A file-backed index in a persistence folder answers after a restart without reindexing.
     */
    @Test
    public void answersAfterRestart() throws Exception
    {
        // Uses a named persistence folder instead of the temporary one, so the second lookup under
        // the same name finds what the first engine stored.
        SearchIndexPersistence<Integer> persistence = Persistence.getInstance().getSearchIndexPersistence( "searchtest" );
        createEngine( persistence, createCache() ).reIndexAsync().get();
        // Writes the pending index data, which the second engine reads instead of reindexing.
        persistence.saveOutstanding();

        Cache cache = createCache();
        IndexSearchEngine<Integer> engine = createEngine( Persistence.getInstance().getSearchIndexPersistence( "searchtest" ), cache );
        assertEquals( 4, engine.getIndexCountOfIDs() );
        assertEquals( List.of( 1, 3, 2 ), search( engine, "name:foo" ) );
        assertEquals( List.of( 2, 3 ), search( engine, "number:>10" ) );
        // No iteration means the answers above came from the stored index alone.
        assertEquals( 0, cache.iterations );
    }
}
