/*
 * Parses a search text into a command and writes the command back into a search text, against an
 * index engine built over an empty data cache. The engine only supplies the known tags and their
 * display names, so no search is ever run. The text is parsed under a US client locale, which
 * decides how dates are read, and the written phrase must read back into the same phrase.
 */
package com.inet.search.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.Scope;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.FileSearchIndexPersistence;
import com.inet.search.index.IdType;
import com.inet.search.index.IndexSearchEngine;

public class TextSearchCommandBuilderTest
{
    /**
     * Fields, also by a display name with blanks, operators, dates, alternatives and phrases are read into conditions, and the phrase of a command reads
     * back into the same command.
     */
    @Test
    public void buildAndWriteBack( @TempDir File dir ) throws Exception
    {
        // The cache has no entries, so the index built below stays empty.
        AbstractSearchDataCache<String> empty = new AbstractSearchDataCache<String>()
        {
            @Override
            public Map<String, Object> getCacheEntry( String id )
            {
                return null;
            }

            @Override
            public Iterator<String> iterator()
            {
                return Collections.emptyIterator();
            }
        };
        // A text tag, a date tag and an integer tag; the suppliers give their display names, and
        // "Last Access" has a blank to show names with blanks can be matched.
        List<SearchTag> tags = List.of( new SearchTag( "name", 10, () -> "Name" ),
                                        new SearchTag( "lastaccess", SearchDataType.Date, false, 5, () -> "Last Access" ),
                                        new SearchTag( "number", SearchDataType.Integer, false, 5, () -> "Number" ) );
        // get waits for indexing to end before any command is built.
        IndexSearchEngine<String> engine = new IndexSearchEngine<>( new FileSearchIndexPersistence<>( dir ), new IdType<>( String.class, 'L' ), empty, tags, null );
        engine.reIndexAsync().get();
        // With the US locale 1/2/20 means January 2, 2020, as the calendar check at the end
        // confirms.
        try( Scope scope = ClientLocale.scope( Locale.US ) )
        {
            // The text gives seven parts: free word, number, name, date, alternatives, quoted
            // phrase and leading wildcard.
            SearchCommand command = new TextSearchCommandBuilder( engine, "hello number:>=5 name:'Foo Bar' last access:1/2/20 a or b | c \"some words\" *x" ).build();
            AndSearchExpression and = command.getSearchExpression();
            assertEquals( 7, and.size() );
            SearchCondition free = (SearchCondition)and.get( 0 );
            // A word without a tag has no left operand and matches words that start with it.
            assertEquals( null, free.getLeftOperand() );
            assertEquals( SearchTermOperator.StartsWith, free.getOperator() );
            SearchCondition number = (SearchCondition)and.get( 1 );
            assertEquals( "number", number.getLeftOperand() );
            assertEquals( SearchTermOperator.GE, number.getOperator() );
            assertEquals( "5", number.getRightOperand() );
            // the words of a text tag's value are a phrase in it
            assertEquals( "name", ((PhraseSearchExpression)and.get( 2 )).getTag() );
            // a date, after the display name with blanks, is the range of its day
            assertEquals( SearchTermOperator.BETWEEN, ((SearchCondition)and.get( 3 )).getOperator() );
            // "or" and "|" both join alternatives, so a, b and c make one OR of three.
            assertEquals( 3, ((OrSearchExpression)and.get( 4 )).size() );
            assertEquals( "some words", ((PhraseSearchExpression)and.get( 5 )).getPhrase() );
            // A leading * makes a Contains match.
            assertEquals( SearchTermOperator.Contains, ((SearchCondition)and.get( 6 )).getOperator() );

            StringBuilder phrase = new StringBuilder();
            and.toPhrase( phrase, engine, false );
            // Written back, tags use their display names without blanks, single quotes become
            // double quotes and "|" becomes "or".
            assertEquals( "hello Number:>=5 Name:\"Foo Bar\" LastAccess:1/2/20 a or b or c \"some words\" *x", phrase.toString() );
            StringBuilder again = new StringBuilder();
            new TextSearchCommandBuilder( engine, phrase.toString() ).build().getSearchExpression().toPhrase( again, engine, false );
            // Parsing the written phrase and writing it again gives the same text, so the phrase
            // is stable.
            assertEquals( phrase.toString(), again.toString() );

            // after a day means from the next day on
            SearchCondition after = (SearchCondition)new TextSearchCommandBuilder( engine, "lastaccess:>1/2/20" ).build().getSearchExpression().get( 0 );
            assertEquals( SearchTermOperator.GT, after.getOperator() );
            // The bound is the last millisecond of January 2 in the default time zone: the start
            // of January 3 minus 1, so GT matches from January 3 on.
            assertEquals( new GregorianCalendar( 2020, 0, 3 ).getTimeInMillis() - 1, after.getRightOperand() );
        }
    }
}
