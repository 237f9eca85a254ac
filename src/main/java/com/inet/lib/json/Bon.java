package com.inet.lib.json;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonExcludeNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Binary object notation: the values that {@link Json} writes as text, in a compact binary form. Every value starts
 * with a tag byte and is self-delimiting, and the reader reads no byte behind it, so several values and other bytes
 * can follow each other on one stream.
 * <p>
 * The form: a tag byte, then for INT and LONG a zigzag varint, for FLOAT and DOUBLE the IEEE bits big-endian, for
 * STRING a string, for BYTES a varint length and the bytes, for ARRAY a varint length and the values, for OBJECT a
 * varint count and for each entry a string key and a value. A string is a varint count of chars, each char in one to
 * three bytes like UTF-8.
 * </p>
 */
@InternalApi
public class Bon
{

    private static final int TAG_NULL   = 0;

    private static final int TAG_FALSE  = 1;

    private static final int TAG_TRUE   = 2;

    private static final int TAG_INT    = 3;

    private static final int TAG_LONG   = 4;

    private static final int TAG_FLOAT  = 5;

    private static final int TAG_DOUBLE = 6;

    private static final int TAG_STRING = 7;

    private static final int TAG_BYTES  = 8;

    private static final int TAG_ARRAY  = 9;

    private static final int TAG_OBJECT = 10;

    /**
     * Read the first value of the data; bytes behind it are ignored.
     *
     * @param data the binary data
     * @param type the class to create
     * @return the value, null for a null value
     * @throws JsonException if the data is invalid
     */
    @Nullable
    public <T> T fromBinary( byte @Nonnull [] data, @Nonnull Class<T> type )
    {
        try
        {
            return fromBinary( new ByteArrayInputStream( data ), type, null, null );
        }
        catch( Exception e )
        {
            throw JsonException.create( e );
        }
    }

    /**
     * Read the next value from the stream.
     *
     * @param in the stream, positioned at the value and afterwards directly behind it
     * @param type the class to create
     * @param genericTypes the types of the generics of the class, for an array class the type of its elements
     * @return the value, null for a null value
     * @throws IOException if reading fails
     */
    @Nullable
    public <T> T fromBinary( @Nonnull InputStream in, @Nonnull Class<T> type, Type... genericTypes ) throws IOException
    {
        Type toRead = genericTypes == null || genericTypes.length == 0 ? type : new JsonParameterizedType( type, genericTypes );
        return fromBinary( in, toRead, null, null );
    }

    /**
     * Read the next value from the stream.
     *
     * @param in the stream, positioned at the value and afterwards directly behind it
     * @param type the type to create
     * @param extraFields receives the fields that a class lacks, per object; null to refuse such fields
     * @param typeResolver chooses the types of fields and values, null for the default
     * @return the value, null for a null value
     * @throws IOException if reading fails
     */
    @SuppressWarnings( "unchecked" )
    @Nullable
    public <T> T fromBinary( @Nonnull InputStream in, @Nonnull Type type, @Nullable Map<Object, Map<String, String>> extraFields,
                             @Nullable JsonTypeResolver typeResolver ) throws IOException
    {
        try
        {
            BinaryReader reader = new BinaryReader( in, extraFields, typeResolver != null ? typeResolver : JsonTypeResolver.DEFAULT_RESOLVER );
            return (T)reader.readValue( type );
        }
        catch( IOException e )
        {
            throw e;
        }
        catch( Exception e )
        {
            throw JsonException.create( e );
        }
    }

    /**
     * Write a value.
     *
     * @param value the value
     * @return the binary data
     * @throws JsonException if the value can not be written
     */
    public byte @Nonnull [] toBinary( @Nullable Object value )
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            toBinary( value, out );
        }
        catch( IOException e )
        {
            throw JsonException.create( e );
        }
        return out.toByteArray();
    }

    /**
     * Write a value to the stream.
     *
     * @param value the value
     * @param out the stream
     * @throws IOException if writing fails
     * @throws JsonException if the value can not be written, for example if a collection changes meanwhile
     */
    public void toBinary( @Nullable Object value, @Nonnull OutputStream out ) throws IOException
    {
        try
        {
            writeValue( value, out );
        }
        catch( IOException e )
        {
            throw e;
        }
        catch( Exception e )
        {
            throw JsonException.create( e );
        }
    }

    /**
     * Write a value with its tag.
     *
     * @param value the value
     * @param out the stream
     * @throws IOException if writing fails
     */
    private static void writeValue( @Nullable Object value, @Nonnull OutputStream out ) throws IOException
    {
        if( value == null )
        {
            out.write( TAG_NULL );
        }
        else if( value instanceof Boolean )
        {
            out.write( (Boolean)value ? TAG_TRUE : TAG_FALSE );
        }
        else if( value instanceof Integer || value instanceof Short || value instanceof Byte )
        {
            out.write( TAG_INT );
            int v = ((Number)value).intValue();
            writeVarLong( Integer.toUnsignedLong( (v << 1) ^ (v >> 31) ), out );
        }
        else if( value instanceof Long )
        {
            out.write( TAG_LONG );
            long v = (Long)value;
            writeVarLong( (v << 1) ^ (v >> 63), out );
        }
        else if( value instanceof Float )
        {
            out.write( TAG_FLOAT );
            writeBits( Float.floatToRawIntBits( (Float)value ), 4, out );
        }
        else if( value instanceof Double )
        {
            out.write( TAG_DOUBLE );
            writeBits( Double.doubleToRawLongBits( (Double)value ), 8, out );
        }
        else if( value instanceof Enum )
        {
            out.write( TAG_STRING );
            writeString( ((Enum<?>)value).name(), out );
        }
        else if( value instanceof CharSequence || value instanceof Character || value instanceof Number )
        {
            out.write( TAG_STRING );
            writeString( value.toString(), out );
        }
        else if( value instanceof byte[] )
        {
            byte[] bytes = (byte[])value;
            out.write( TAG_BYTES );
            writeVarLong( bytes.length, out );
            out.write( bytes );
        }
        else if( value.getClass().isArray() )
        {
            int length = Array.getLength( value );
            out.write( TAG_ARRAY );
            writeVarLong( length, out );
            for( int i = 0; i < length; i++ )
            {
                writeValue( Array.get( value, i ), out );
            }
        }
        else if( value instanceof Collection )
        {
            writeValue( ((Collection<?>)value).toArray(), out );
        }
        else if( value instanceof Map )
        {
            List<Map.Entry<?, ?>> entries = new ArrayList<>( ((Map<?, ?>)value).entrySet() );
            out.write( TAG_OBJECT );
            writeVarLong( entries.size(), out );
            for( Map.Entry<?, ?> entry : entries )
            {
                writeString( JsonWriter.keyString( entry.getKey() ), out );
                writeValue( entry.getValue(), out );
            }
        }
        else
        {
            List<Object> entries = new ArrayList<>();
            for( Map.Entry<String, Field> entry : ClassWrapper.getWrapper( value.getClass(), null ).getFields().entrySet() )
            {
                Field field = entry.getValue();
                Object fieldValue;
                try
                {
                    fieldValue = field.get( value );
                }
                catch( IllegalAccessException e )
                {
                    throw JsonException.create( e );
                }
                if( fieldValue != null || !field.isAnnotationPresent( JsonExcludeNull.class ) )
                {
                    entries.add( entry.getKey() );
                    entries.add( fieldValue );
                }
            }
            out.write( TAG_OBJECT );
            writeVarLong( entries.size() / 2, out );
            for( int i = 0; i < entries.size(); i += 2 )
            {
                writeString( (String)entries.get( i ), out );
                writeValue( entries.get( i + 1 ), out );
            }
        }
    }

    /**
     * Write an unsigned varint: seven bits per byte, low bits first, the high bit set on all but the last byte.
     *
     * @param value the value
     * @param out the stream
     * @throws IOException if writing fails
     */
    private static void writeVarLong( long value, @Nonnull OutputStream out ) throws IOException
    {
        while( (value & ~0x7FL) != 0 )
        {
            out.write( (int)(value & 0x7F) | 0x80 );
            value >>>= 7;
        }
        out.write( (int)value );
    }

    /**
     * Write the low bytes of the bits, the highest first.
     *
     * @param bits the bits
     * @param count the number of bytes
     * @param out the stream
     * @throws IOException if writing fails
     */
    private static void writeBits( long bits, int count, @Nonnull OutputStream out ) throws IOException
    {
        for( int shift = (count - 1) * 8; shift >= 0; shift -= 8 )
        {
            out.write( (int)(bits >>> shift) );
        }
    }

    /**
     * Write a string: the char count and each char in one to three bytes.
     *
     * @param str the string
     * @param out the stream
     * @throws IOException if writing fails
     */
    private static void writeString( @Nonnull String str, @Nonnull OutputStream out ) throws IOException
    {
        int length = str.length();
        writeVarLong( length, out );
        for( int i = 0; i < length; i++ )
        {
            char c = str.charAt( i );
            if( c < 0x80 )
            {
                out.write( c );
            }
            else if( c < 0x800 )
            {
                out.write( 0xC0 | (c >> 6) );
                out.write( 0x80 | (c & 0x3F) );
            }
            else
            {
                out.write( 0xE0 | (c >> 12) );
                out.write( 0x80 | ((c >> 6) & 0x3F) );
                out.write( 0x80 | (c & 0x3F) );
            }
        }
    }

    /**
     * Reads binary values into Java objects of the requested type.
     */
    private static class BinaryReader extends JsonObjectBuilder
    {

        @Nonnull
        private final InputStream in;

        /**
         * Create a reader.
         *
         * @param in the stream
         * @param extraFields receives the fields that a class lacks; null to refuse them
         * @param typeResolver chooses the types of fields and values
         */
        @SuppressWarnings( { "unchecked", "rawtypes" } )
        BinaryReader( @Nonnull InputStream in, @Nullable Map<Object, Map<String, String>> extraFields, @Nonnull JsonTypeResolver typeResolver )
        {
            super( (Map)extraFields, typeResolver, Function.identity() );
            this.in = in;
        }

        /**
         * Reads the next value untyped, used for the fields that a class lacks.
         */
        @Override
        Object build() throws IOException
        {
            return readValue( Object.class );
        }

        /**
         * Read the next value.
         *
         * @param type the type to create
         * @return the value
         * @throws IOException if reading fails
         */
        @Nullable
        Object readValue( @Nonnull Type type ) throws IOException
        {
            Class<?> raw = JsonParser.rawClass( type );
            int tag = readByte();
            switch( tag )
            {
                case TAG_NULL:
                    return null;
                case TAG_FALSE:
                    return JsonParser.toType( Boolean.FALSE, raw );
                case TAG_TRUE:
                    return JsonParser.toType( Boolean.TRUE, raw );
                case TAG_INT:
                    long v = readVarLong();
                    return JsonParser.toType( Integer.valueOf( (int)((v >>> 1) ^ -(v & 1)) ), raw );
                case TAG_LONG:
                    v = readVarLong();
                    return JsonParser.toType( Long.valueOf( (v >>> 1) ^ -(v & 1) ), raw );
                case TAG_FLOAT:
                    return JsonParser.toType( Float.intBitsToFloat( (int)readBits( 4 ) ), raw );
                case TAG_DOUBLE:
                    return JsonParser.toType( Double.longBitsToDouble( readBits( 8 ) ), raw );
                case TAG_STRING:
                    return JsonParser.toType( readString(), raw );
                case TAG_BYTES:
                    int length = readLength();
                    byte[] bytes = in.readNBytes( length );
                    if( bytes.length < length )
                    {
                        throw new EOFException( "Unexpected end of binary data." );
                    }
                    if( raw == byte[].class || raw == Object.class )
                    {
                        return bytes;
                    }
                    return readArray( type, raw, bytes.length, bytes );
                case TAG_ARRAY:
                    return readArray( type, raw, readLength(), null );
                case TAG_OBJECT:
                    return readObject( type, raw, readLength() );
                default:
                    throw new JsonException( "Unknown tag in binary data: " + tag );
            }
        }

        /**
         * Read the elements of an array into an array or a collection.
         *
         * @param type the type to create
         * @param raw its class
         * @param length the number of elements
         * @param bytes the elements of a byte array, or null to read the elements from the stream
         * @return the array or collection
         * @throws IOException if reading fails
         */
        @Nonnull
        private Object readArray( @Nonnull Type type, @Nonnull Class<?> raw, int length, byte @Nullable [] bytes ) throws IOException
        {
            if( JsonParser.isArrayType( type ) )
            {
                Class<?> componentClass = raw.getComponentType();
                Type elementType = JsonParser.componentType( type );
                Object array = Array.newInstance( componentClass, bytes != null ? length : Math.min( length, 16 ) );
                Object[] objects = componentClass.isPrimitive() ? null : (Object[])array;
                for( int i = 0; i < length; i++ )
                {
                    if( i == Array.getLength( array ) )
                    {
                        Object grown = Array.newInstance( componentClass, (int)Math.min( length, 2L * i ) );
                        System.arraycopy( array, 0, grown, 0, i );
                        array = grown;
                        objects = componentClass.isPrimitive() ? null : (Object[])array;
                    }
                    Type valueType = objects == null ? elementType : JsonParser.arrayValueType( typeResolver, objects, i, elementType );
                    Array.set( array, i, element( valueType, bytes, i ) );
                }
                return array;
            }
            if( Collection.class.isAssignableFrom( raw ) || raw == Object.class )
            {
                Collection<Object> collection = JsonParser.newCollection( raw );
                Type elementType = JsonParser.typeArgument( type, 0 );
                for( int i = 0; i < length; i++ )
                {
                    collection.add( element( typeResolver.getCollectionValueType( collection, elementType ), bytes, i ) );
                }
                return collection;
            }
            throw new JsonException( "An array can not be read as " + raw.getName() + "." );
        }

        /**
         * Get an element of an array.
         *
         * @param type the type to create
         * @param bytes the elements of a byte array or null
         * @param index the index of the element
         * @return the element from the byte array or else the next value of the stream
         * @throws IOException if reading fails
         */
        @Nullable
        private Object element( @Nonnull Type type, byte @Nullable [] bytes, int index ) throws IOException
        {
            return bytes != null ? JsonParser.toType( Integer.valueOf( bytes[index] ), JsonParser.rawClass( type ) ) : readValue( type );
        }

        /**
         * Read the entries of an object into a map or the fields of an instance.
         *
         * @param type the type to create
         * @param raw its class
         * @param count the number of entries
         * @return the map or instance
         * @throws IOException if reading fails
         */
        @Nonnull
        private Object readObject( @Nonnull Type type, @Nonnull Class<?> raw, int count ) throws IOException
        {
            if( Map.class.isAssignableFrom( raw ) || raw == Object.class )
            {
                Map<Object, Object> map = JsonParser.newMap( raw );
                Class<?> keyClass = JsonParser.rawClass( JsonParser.typeArgument( type, 0 ) );
                Type valueType = JsonParser.typeArgument( type, 1 );
                for( int i = 0; i < count; i++ )
                {
                    Object key = JsonParser.toType( readString(), keyClass );
                    map.put( key, readValue( typeResolver.getMapValueType( key, valueType ) ) );
                }
                return map;
            }
            ClassWrapper wrapper = ClassWrapper.getWrapper( raw, null );
            Object instance = wrapper.newInstance();
            for( int i = 0; i < count; i++ )
            {
                String key = readString();
                Field field = wrapper.getField( key );
                if( field == null )
                {
                    putExtraField( instance, key );
                    continue;
                }
                ClassWrapper.setField( instance, field, readValue( fieldType( type, instance, field ) ) );
            }
            return instance;
        }

        /**
         * Read a string: the char count and each char in one to three bytes.
         *
         * @return the string
         * @throws IOException if reading fails
         */
        @Nonnull
        private String readString() throws IOException
        {
            int length = readLength();
            StringBuilder chars = new StringBuilder();
            for( int i = 0; i < length; i++ )
            {
                int b = readByte();
                if( b < 0x80 )
                {
                    chars.append( (char)b );
                }
                else if( (b & 0xE0) == 0xC0 )
                {
                    chars.append( (char)(((b & 0x1F) << 6) | (readByte() & 0x3F)) );
                }
                else
                {
                    int c = (b & 0x0F) << 12;
                    c |= (readByte() & 0x3F) << 6;
                    chars.append( (char)(c | (readByte() & 0x3F)) );
                }
            }
            return chars.toString();
        }

        /**
         * Read a varint that is a length.
         *
         * @return the length
         * @throws IOException if reading fails
         */
        private int readLength() throws IOException
        {
            long length = readVarLong();
            if( length > Integer.MAX_VALUE - 8 )
            {
                throw new JsonException( "Invalid length in binary data: " + length );
            }
            return (int)length;
        }

        /**
         * Read an unsigned varint.
         *
         * @return the value
         * @throws IOException if reading fails
         */
        private long readVarLong() throws IOException
        {
            long value = 0;
            for( int shift = 0;; shift += 7 )
            {
                int b = readByte();
                value |= (long)(b & 0x7F) << shift;
                if( (b & 0x80) == 0 )
                {
                    return value;
                }
            }
        }

        /**
         * Read bytes big-endian.
         *
         * @param count the number of bytes
         * @return the bits
         * @throws IOException if reading fails
         */
        private long readBits( int count ) throws IOException
        {
            long bits = 0;
            for( int i = 0; i < count; i++ )
            {
                bits = (bits << 8) | readByte();
            }
            return bits;
        }

        /**
         * Read one byte.
         *
         * @return the byte
         * @throws IOException if reading fails or the stream ends
         */
        private int readByte() throws IOException
        {
            int b = in.read();
            if( b < 0 )
            {
                throw new EOFException( "Unexpected end of binary data." );
            }
            return b;
        }
    }
}
