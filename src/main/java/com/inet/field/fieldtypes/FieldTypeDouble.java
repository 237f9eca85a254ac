/*
 * Holds double field values: it formats them as numbers in the client's thread locale, parses them
 * back from strings, and builds a search tag of double data type with the text tokenizer.
 * FieldTypeCurrency extends this class and replaces only the display format.
 */
package com.inet.field.fieldtypes;

import com.inet.http.servlet.ClientLocale;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.text.NumberFormat;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Implementation for field type with double values
 * 
 * @see FieldType
 */
public class FieldTypeDouble extends FieldType<Double>
{

    /** {@inheritDoc} */
    public FieldTypeDouble( String key, Supplier<String> displayname )
    {
        super( key, displayname );
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public String getDisplayValue( @Nullable Double value )
    {
        if( value == null )
        {
            return null;
        }
        // NumberFormat rounds to at most three fraction digits by default, so 1234.5678 becomes
        // "1,234.568" in an English locale and "1.234,568" in a German one.
        return NumberFormat.getNumberInstance( ClientLocale.getThreadLocale() ).format( value.doubleValue() );
    }

    /** {@inheritDoc} */
    @Override
    protected SearchTag createSearchTag( Supplier<String> displayname )
    {
        return new SearchTag( getKey(), SearchDataType.Double, true, TextSearchTokenizer.DEFAULT, DEFAULT_SEARCH_PRIO, displayname,
                              true );
    }

    /**
     * Create a type without search tag.
     * 
     * @param key the key of the field type
     * @return a type object without search
     */
    public static FieldTypeDouble withoutSearchtag( String key )
    {
        return new FieldTypeDouble( key, () -> null )
        {
            @Override
            protected SearchTag createSearchTag( Supplier<String> displayname )
            {
                // The base constructor calls this override, so the instance keeps no search tag.
                return null;
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public Double valueOf( @Nullable String stringRepresentation )
    {
        // Both null and the empty string mean no value.
        if( stringRepresentation == null || stringRepresentation.isEmpty() )
        {
            return null;
        }
        // Strings that are not numbers, such as "abc", make Double.valueOf throw
        // NumberFormatException to the caller.
        return Double.valueOf( stringRepresentation );
    }

}
