/*
 * Stores boolean field values as the strings "1" and "0", shows them as localized true and false
 * texts, and builds a search tag that indexes them as an integer map. For non-null values,
 * asString and valueOf undo each other, and null passes through both unchanged.
 */
package com.inet.field.fieldtypes;

import com.inet.field.Field;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation for field type with boolean values
 * @see FieldType
 */
public class FieldTypeBoolean extends FieldType<Boolean>
{
    /** {@inheritDoc} */
    public FieldTypeBoolean( String key, Supplier<String> displayname )
    {
        super( key, displayname );
    }

    /** {@inheritDoc} */
    @Override
    public String getDisplayValue( @Nullable Boolean value )
    {
        if( value == null )
        {
            // A missing value is shown with the same text as false, so the display is never empty.
            value = Boolean.FALSE;
        }
        return Field.MSG.getMsg( value ? "true" : "false" );
    }

    /** {@inheritDoc} */
    @Override
    protected SearchTag createSearchTag( Supplier<String> displayname )
    {
        return new SearchTag( getKey(), SearchDataType.IntegerMap, true, GuidTokenizer.INSTANCE, DEFAULT_SEARCH_PRIO, displayname, true )
        {
            @Override
            @Nonnull
            public Map<? extends Comparable<?>, String> getMapData()
            {
                // Keys 0 and 1 match the digits written by asString, and they get the same message
                // texts that getDisplayValue uses.
                Map<Comparable<?>, String> map = new HashMap<>();
                map.put( 0, Field.MSG.getMsg( "false" ) );
                map.put( 1, Field.MSG.getMsg( "true" ) );
                // HashMap allows a null key, so entries without a value get an empty label.
                map.put( null, "" );
                return map;
            }

            @Override
            public boolean showAlsoNonMapValues()
            {
                return true;
            }
        };
    }

    /**
     * Create a type without search tag.
     * 
     * @param key the key of the field type
     * @return a type object without search
     */
    public static FieldTypeBoolean withoutSearchtag( String key )
    {
        // The base constructor calls this override, so the instance keeps a null search tag and
        // the factory variant of createSearchTag also returns null.
        return new FieldTypeBoolean( key, () -> null )
        {
            @Override
            protected SearchTag createSearchTag( Supplier<String> displayname )
            {
                return null;
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public String asString( @Nullable Boolean value )
    {
        if( value == null )
        {
            return null;
        }
        return value ? "1" : "0";
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public Boolean valueOf( @Nullable String value )
    {
        if( value == null )
        {
            return null;
        }
        // Any string other than "1", such as "true" or "", parses to false.
        return value.equalsIgnoreCase( "1" ) ? Boolean.TRUE : Boolean.FALSE;
    }
}
