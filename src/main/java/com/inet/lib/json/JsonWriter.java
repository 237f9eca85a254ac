package com.inet.lib.json;

import com.inet.annotations.JsonExcludeNull;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writes Java objects as JSON text.
 */
class JsonWriter
{

    @Nonnull
    private final Appendable out;

    @Nullable
    private JsonWriterFilter filter;

    /**
     * Create a writer.
     *
     * @param out receives the JSON text
     */
    JsonWriter( @Nonnull Appendable out )
    {
        this.out = out;
    }

    /**
     * Set the filter that leaves out fields and replaces values of fields.
     *
     * @param filter the filter
     */
    void setWriterFilter( @Nullable JsonWriterFilter filter )
    {
        this.filter = filter;
    }

    /**
     * Write a value: null, a string, number, boolean, enum, map, collection, array or an object with its fields.
     *
     * @param value the value
     * @throws IOException if writing fails
     */
    void writeValue( @Nullable Object value ) throws IOException
    {
        if( value == null )
        {
            out.append( "null" );
        }
        else if( value instanceof CharSequence || value instanceof Character )
        {
            writeString( value.toString() );
        }
        else if( value instanceof Number )
        {
            writeNumber( (Number)value );
        }
        else if( value instanceof Boolean )
        {
            out.append( value.toString() );
        }
        else if( value instanceof Enum )
        {
            writeString( ((Enum<?>)value).name() );
        }
        else if( value instanceof Map )
        {
            out.append( '{' );
            boolean first = true;
            for( Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet() )
            {
                first = writeKey( keyString( entry.getKey() ), first );
                writeValue( entry.getValue() );
            }
            out.append( '}' );
        }
        else if( value instanceof Iterable )
        {
            out.append( '[' );
            boolean first = true;
            for( Object element : (Iterable<?>)value )
            {
                if( !first )
                {
                    out.append( ',' );
                }
                first = false;
                writeValue( element );
            }
            out.append( ']' );
        }
        else if( value.getClass().isArray() )
        {
            out.append( '[' );
            for( int i = 0, length = Array.getLength( value ); i < length; i++ )
            {
                if( i > 0 )
                {
                    out.append( ',' );
                }
                writeValue( Array.get( value, i ) );
            }
            out.append( ']' );
        }
        else
        {
            writeObject( value );
        }
    }

    /**
     * Write the fields of an object.
     *
     * @param value the object
     * @throws IOException if writing fails
     */
    private void writeObject( @Nonnull Object value ) throws IOException
    {
        out.append( '{' );
        boolean first = true;
        for( Map.Entry<String, Field> entry : ClassWrapper.getWrapper( value.getClass(), null ).getFields().entrySet() )
        {
            Field field = entry.getValue();
            JsonWriterFilter filter = this.filter;
            if( filter != null && filter.isIgnoreField( value, field ) )
            {
                continue;
            }
            Object fieldValue;
            try
            {
                fieldValue = field.get( value );
            }
            catch( IllegalAccessException e )
            {
                throw JsonException.create( e );
            }
            if( filter != null )
            {
                fieldValue = filter.filterValue( value, field, fieldValue );
            }
            if( fieldValue == null && field.isAnnotationPresent( JsonExcludeNull.class ) )
            {
                continue;
            }
            first = writeKey( entry.getKey(), first );
            writeValue( fieldValue );
        }
        out.append( '}' );
    }

    /**
     * The string form of a map key.
     *
     * @param key the key
     * @return the name of an enum, else the string value
     */
    @Nonnull
    static String keyString( @Nullable Object key )
    {
        return key instanceof Enum ? ((Enum<?>)key).name() : String.valueOf( key );
    }

    /**
     * Write a key with its colon, behind a comma if it is not the first.
     *
     * @param key the key
     * @param first true for the first key of the object
     * @return false, the value of first for the next key
     * @throws IOException if writing fails
     */
    private boolean writeKey( @Nonnull String key, boolean first ) throws IOException
    {
        if( !first )
        {
            out.append( ',' );
        }
        writeString( key );
        out.append( ':' );
        return false;
    }

    /**
     * Write a number. Not finite numbers, which JSON lacks, are written as strings.
     *
     * @param number the number
     * @throws IOException if writing fails
     */
    private void writeNumber( @Nonnull Number number ) throws IOException
    {
        if( (number instanceof Double || number instanceof Float) && !Double.isFinite( number.doubleValue() ) )
        {
            writeString( number.toString() );
        }
        else
        {
            out.append( number.toString() );
        }
    }

    /**
     * Write a quoted and escaped string.
     *
     * @param str the string
     * @throws IOException if writing fails
     */
    private void writeString( @Nonnull String str ) throws IOException
    {
        Appendable out = this.out;
        out.append( '"' );
        int start = 0;
        for( int i = 0, length = str.length(); i < length; i++ )
        {
            char c = str.charAt( i );
            if( c >= 0x20 && c != '"' && c != '\\' )
            {
                continue;
            }
            out.append( str, start, i );
            start = i + 1;
            switch( c )
            {
                case '"':
                    out.append( "\\\"" );
                    break;
                case '\\':
                    out.append( "\\\\" );
                    break;
                case '\n':
                    out.append( "\\n" );
                    break;
                case '\r':
                    out.append( "\\r" );
                    break;
                case '\t':
                    out.append( "\\t" );
                    break;
                default:
                    out.append( "\\u00" ).append( Character.forDigit( c >> 4, 16 ) ).append( Character.forDigit( c & 0xF, 16 ) );
            }
        }
        out.append( str, start, str.length() );
        out.append( '"' );
    }
}
