package com.inet.search.index;

import com.inet.search.DisplayNameCustomizer;
import com.inet.search.DisplayNameWithListOfIncludedFields;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Util that modifies the search results so that they are suitable for the UI.
 */
public class SearchResultEntryAdjuster<ID>
{

    private final ResultLineFactory resultLineFactory;

    private final DisplayNameCustomizer displayNameCustomizer;

    private final SearchTagProvider tagProvider;

    private final List<String> suggestedTags;

    private final AndSearchExpression searchExpression;

    /**
     * Creates the search results adjuster
     * 
     * @param resultLineFactory the result line factory
     * @param displayNameCustomizer the display name customizer 
     * @param searchTagProvider the search tags
     * @param searchExpression the search expression
     */
    public SearchResultEntryAdjuster( @Nonnull ResultLineFactory resultLineFactory,
                                      @Nonnull DisplayNameCustomizer displayNameCustomizer,
                                      @Nonnull SearchTagProvider searchTagProvider,
                                      @Nonnull AndSearchExpression searchExpression )
    {
        this.resultLineFactory = resultLineFactory;
        this.displayNameCustomizer = displayNameCustomizer;
        this.searchExpression = searchExpression;
        this.tagProvider = searchTagProvider;
        // Sorted by descending priority. The order of suggestedTags decides which field wins as
        // the second result line.
        List<SearchTag> sorted = new ArrayList<>( searchTagProvider.getTags() );
        Collections.sort( sorted, ( t1, t2 ) -> Integer.compare( t2.getPriority(), t1.getPriority() ) );
        this.suggestedTags = sorted.stream().filter( SearchTag::isSuggestedTag ).map( SearchTag::getTag ).collect( Collectors.toList() );
    }

    /**
     * process a search result entry
     * 
     * @param result The search result entry.
     * @param entry the entry values
     */
    public void processEntry( @Nonnull SearchResultEntry<ID> result, @Nonnull Map<String, Object> entry )
    {
        DisplayNameWithListOfIncludedFields displayNameFields =
            displayNameCustomizer.getDisplayNameAndListOfIncludedFieldsFor( tagProvider, entry );
        List<String> includedFields = displayNameFields.getIncludedFields();

        // A field named at the end of the query is preferred, but only when this entry has a value
        // for it; otherwise the cached fields are searched.
        String fieldForSecondResultLine = findSuggestedField( searchExpression, includedFields );
        if( fieldForSecondResultLine == null || !hasValue( entry.get( fieldForSecondResultLine ) ) )
        {
            fieldForSecondResultLine = findDisplayFieldFromCache( entry, result.getMatchedFields(), includedFields );
        }
        result.setFieldsInculdeInDisplayName( displayNameFields.getIncludedFields() );
        result.setDisplayName( displayNameFields.getName() );
        result.setFieldKeyForSecondResultLine( fieldForSecondResultLine );
        result.setResultLinesFactory( resultLineFactory );
        result.setCacheEntry( entry );
    }

    /**
     * Return the field name of the field that should be the second display field, or null if there is just one display line.
     *
     * @param entry cache entry with search data
     * @param matchedFields the fields that matched the search
     * @param inculdeFields the fields that are included in the display name
     * @return the field or null
     */
    private String findDisplayFieldFromCache( Map<String, Object> entry, Set<String> matchedFields, List<String> inculdeFields )
    {
        // #1 search fields in matched fields
        for( String field : suggestedTags )
        {
            // First pass: fields that matched the search and are not already in the display name.
            if( !inculdeFields.contains( field ) )
            {
                if( matchedFields.contains( field ) && hasValue( entry.get( field ) ) )
                {
                    return field;
                }
            }
        }
        // #2 search value that is not contained in any field
        for( String field : suggestedTags )
        {
            // Second pass: any other suggested field with a value, again skipping the display name
            // fields.
            if( !matchedFields.contains( field ) && !inculdeFields.contains( field ) )
            {
                if( hasValue( entry.get( field ) ) )
                {
                    return field;
                }
            }
        }
        return null;
    }

    private static boolean hasValue( Object field )
    {
        // Null, an empty collection and a value whose text is empty all count as no value.
        if( field == null )
        {
            return false;
        }
        if( field instanceof Collection<?> && ((Collection<?>)field).isEmpty() )
        {
            return false;
        }
        return !field.toString().isEmpty();
    }

    /**
     * Try to find the value in the search expression in to never show it in search results.
     *
     * @param expression The search expression
     * @param includeFields The fields the results where found.
     * @return The property field the query was searching for, if its at the end of the expression, else null.
     */
    private String findSuggestedField( AndSearchExpression expression, List<String> includeFields )
    {
        // Walks the conditions from the last one backwards. A condition without a left operand
        // ends the walk with null, so conditions before it are never used; other expression types
        // are skipped.
        for( int i = expression.size() - 1; i >= 0; i-- )
        {
            SearchExpression element = expression.get( i );

            if( element instanceof SearchCondition )
            {
                String field = ((SearchCondition)element).getLeftOperand();
                if( field == null )
                {
                    return null;
                }
                if( suggestedTags.contains( field ) && !includeFields.contains( field ) )
                {
                    return field;
                }
            }
        }
        return null;
    }
}
