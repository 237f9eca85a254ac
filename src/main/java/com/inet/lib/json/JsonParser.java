package com.inet.lib.json;

import java.io.IOException;
import java.io.Reader;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads JSON text into Java objects of the requested type. It reads straight from the given reader and at most one
 * character behind a number.
 */
class JsonParser extends JsonObjectBuilder
{

    @Nonnull
    private final Reader reader;

    /** a character read behind a number that is not yet consumed, or -2 */
    private int          pending = -2;

    /**
     * Create a parser.
     *
     * @param reader the JSON text
     * @param extraFields receives the fields that a class lacks, per object; null to refuse such fields
     * @param typeResolver chooses the types of fields and values
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    JsonParser( @Nonnull Reader reader, @Nullable Map<Object, Map<String, String>> extraFields, @Nonnull JsonTypeResolver typeResolver )
    {
        super( (Map)extraFields, typeResolver, Function.identity() );
        this.reader = reader;
    }

    /**
     * Read the next value.
     *
     * @param type the type to create
     * @param firstChar the first character of the value if the caller has already read it, else null
     * @return the value, null for a JSON null
     * @throws IOException if reading fails
     */
    @Nullable
    Object readValue( @Nonnull Type type, @Nullable Integer firstChar ) throws IOException
    {
        int c = firstChar != null ? firstChar : nextNonWhitespace();
        Class<?> raw = rawClass( type );
        switch( c )
        {
            case '{':
                if( Map.class.isAssignableFrom( raw ) || raw == Object.class )
                {
                    return readMap( type, raw );
                }
                return readObject( type, raw );
            case '[':
                if( isArrayType( type ) )
                {
                    return readArray( type );
                }
                if( Collection.class.isAssignableFrom( raw ) || raw == Object.class )
                {
                    return readCollection( type, raw );
                }
                throw new JsonException( "A JSON array can not be read as " + raw.getName() + "." );
            case '"':
                return toType( readString(), raw );
            case 't':
                expect( "rue" );
                return toType( Boolean.TRUE, raw );
            case 'f':
                expect( "alse" );
                return toType( Boolean.FALSE, raw );
            case 'n':
                expect( "ull" );
                return null;
            default:
                if( c == '-' || (c >= '0' && c <= '9') )
                {
                    return numberValue( readNumber( c ), raw );
                }
                throw unexpected( c );
        }
    }

    /**
     * Read one value for each of the types.
     *
     * @param types the types of the values
     * @return the values
     * @throws IOException if reading fails
     */
    @Nonnull
    Object[] readValues( @Nonnull Type @Nonnull [] types ) throws IOException
    {
        Object[] values = new Object[types.length];
        for( int i = 0; i < types.length; i++ )
        {
            values[i] = readValue( types[i], null );
        }
        return values;
    }

    /**
     * Reads the next value as JSON text, used for fields that are kept as text.
     *
     * @return the JSON text of the next value
     */
    @Override
    @Nonnull
    Object build() throws IOException
    {
        return readRaw( nextNonWhitespace() );
    }

    /**
     * Read a JSON object into an instance of a class.
     *
     * @param type the type with the type arguments of the class
     * @param raw the class
     * @return the instance
     * @throws IOException if reading fails
     */
    @Nonnull
    private Object readObject( @Nonnull Type type, @Nonnull Class<?> raw ) throws IOException
    {
        ClassWrapper wrapper = ClassWrapper.getWrapper( raw, null );
        if( wrapper.hasSubTypeResolver() )
        {
            // the class to create is known only after all fields are read
            FieldAssigner assigner = new FieldAssigner( wrapper );
            for( String key = firstKey(); key != null; key = nextKey() )
            {
                int c = nextNonWhitespace();
                Field field = wrapper.getField( key );
                if( field == null || c == '{' || c == '[' )
                {
                    assigner.objectFields.put( key, readRaw( c ) );
                }
                else
                {
                    Object value = readValue( field.getType(), c );
                    if( value != null || !field.getType().isPrimitive() )
                    {
                        assigner.stringFields.put( key, value );
                    }
                }
            }
            return assigner.build();
        }
        Object instance = wrapper.newInstance();
        for( String key = firstKey(); key != null; key = nextKey() )
        {
            Field field = wrapper.getField( key );
            if( field == null )
            {
                putExtraField( instance, key );
                continue;
            }
            ClassWrapper.setField( instance, field, readValue( fieldType( type, instance, field ), null ) );
        }
        return instance;
    }

    /**
     * Read a JSON object into a map.
     *
     * @param type the map type with its key and value types
     * @param raw the map class
     * @return the map
     * @throws IOException if reading fails
     */
    @Nonnull
    private Map<Object, Object> readMap( @Nonnull Type type, @Nonnull Class<?> raw ) throws IOException
    {
        Map<Object, Object> map = newMap( raw );
        Class<?> keyClass = rawClass( typeArgument( type, 0 ) );
        Type valueType = typeArgument( type, 1 );
        for( String key = firstKey(); key != null; key = nextKey() )
        {
            Object mapKey = toType( key, keyClass );
            map.put( mapKey, readValue( typeResolver.getMapValueType( mapKey, valueType ), null ) );
        }
        return map;
    }

    /**
     * Read a JSON array into a Java array.
     *
     * @param type the array type
     * @return the array
     * @throws IOException if reading fails
     */
    @Nonnull
    private Object readArray( @Nonnull Type type ) throws IOException
    {
        Class<?> componentClass = rawClass( type ).getComponentType();
        Type elementType = componentType( type );
        if( componentClass.isPrimitive() )
        {
            List<Object> list = new ArrayList<>();
            for( int c = firstElement(); c != ']'; c = nextElement() )
            {
                list.add( readValue( elementType, c ) );
            }
            Object array = Array.newInstance( componentClass, list.size() );
            for( int i = 0; i < list.size(); i++ )
            {
                Array.set( array, i, list.get( i ) );
            }
            return array;
        }
        Object[] array = (Object[])Array.newInstance( componentClass, 8 );
        int count = 0;
        for( int c = firstElement(); c != ']'; c = nextElement() )
        {
            if( count == array.length )
            {
                array = Arrays.copyOf( array, count * 2 );
            }
            array[count] = readValue( arrayValueType( typeResolver, array, count, elementType ), c );
            count++;
        }
        return Arrays.copyOf( array, count );
    }

    /**
     * Read a JSON array into a collection.
     *
     * @param type the collection type with its element type
     * @param raw the collection class
     * @return the collection
     * @throws IOException if reading fails
     */
    @Nonnull
    private Collection<Object> readCollection( @Nonnull Type type, @Nonnull Class<?> raw ) throws IOException
    {
        Collection<Object> collection = newCollection( raw );
        Type elementType = typeArgument( type, 0 );
        for( int c = firstElement(); c != ']'; c = nextElement() )
        {
            collection.add( readValue( typeResolver.getCollectionValueType( collection, elementType ), c ) );
        }
        return collection;
    }

    /**
     * Read the first key of an object after the opening brace.
     *
     * @return the key or null if the object is empty
     * @throws IOException if reading fails
     */
    @Nullable
    private String firstKey() throws IOException
    {
        int c = nextNonWhitespace();
        return c == '}' ? null : readKey( c );
    }

    /**
     * Read the next key of an object after a value.
     *
     * @return the key or null at the closing brace
     * @throws IOException if reading fails
     */
    @Nullable
    private String nextKey() throws IOException
    {
        int c = nextNonWhitespace();
        if( c == '}' )
        {
            return null;
        }
        if( c != ',' )
        {
            throw unexpected( c );
        }
        return readKey( nextNonWhitespace() );
    }

    /**
     * Read a key and the colon behind it.
     *
     * @param c the first character of the key
     * @return the key
     * @throws IOException if reading fails
     */
    @Nonnull
    private String readKey( int c ) throws IOException
    {
        if( c != '"' )
        {
            throw unexpected( c );
        }
        String key = readString();
        c = nextNonWhitespace();
        if( c != ':' )
        {
            throw unexpected( c );
        }
        return key;
    }

    /**
     * Read the first character of the first element of an array after the opening bracket.
     *
     * @return the character or ']' if the array is empty
     * @throws IOException if reading fails
     */
    private int firstElement() throws IOException
    {
        return nextNonWhitespace();
    }

    /**
     * Read the first character of the next element of an array after a value.
     *
     * @return the character or ']' at the end of the array
     * @throws IOException if reading fails
     */
    private int nextElement() throws IOException
    {
        int c = nextNonWhitespace();
        if( c == ']' )
        {
            return c;
        }
        if( c != ',' )
        {
            throw unexpected( c );
        }
        c = nextNonWhitespace();
        if( c == ']' )
        {
            throw unexpected( c );
        }
        return c;
    }

    /**
     * Read a string after its opening quote.
     *
     * @return the string
     * @throws IOException if reading fails
     */
    @Nonnull
    private String readString() throws IOException
    {
        StringBuilder builder = new StringBuilder();
        for( ;; )
        {
            int c = next();
            switch( c )
            {
                case '"':
                    return builder.toString();
                case '\\':
                    c = next();
                    switch( c )
                    {
                        case '"':
                        case '\\':
                        case '/':
                            builder.append( (char)c );
                            break;
                        case 'b':
                            builder.append( '\b' );
                            break;
                        case 'f':
                            builder.append( '\f' );
                            break;
                        case 'n':
                            builder.append( '\n' );
                            break;
                        case 'r':
                            builder.append( '\r' );
                            break;
                        case 't':
                            builder.append( '\t' );
                            break;
                        case 'u':
                            int value = 0;
                            for( int i = 0; i < 4; i++ )
                            {
                                c = next();
                                int digit = Character.digit( c, 16 );
                                if( c < 0 || digit < 0 )
                                {
                                    throw unexpected( c );
                                }
                                value = value * 16 + digit;
                            }
                            builder.append( (char)value );
                            break;
                        default:
                            throw unexpected( c );
                    }
                    break;
                case -1:
                    throw unexpected( c );
                default:
                    builder.append( (char)c );
            }
        }
    }

    /**
     * Read a number. The character behind it is kept for the next read.
     *
     * @param c the first character
     * @return the text of the number
     * @throws IOException if reading fails
     */
    @Nonnull
    private String readNumber( int c ) throws IOException
    {
        StringBuilder builder = new StringBuilder();
        do
        {
            builder.append( (char)c );
            c = next();
        }
        while( (c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E' );
        pending = c;
        return builder.toString();
    }

    /**
     * Read the rest of a literal.
     *
     * @param rest the expected characters
     * @throws IOException if reading fails
     */
    private void expect( @Nonnull String rest ) throws IOException
    {
        for( int i = 0; i < rest.length(); i++ )
        {
            int c = next();
            if( c != rest.charAt( i ) )
            {
                throw unexpected( c );
            }
        }
    }

    /**
     * Read a value as JSON text without converting it.
     *
     * @param c the first character of the value
     * @return the JSON text
     * @throws IOException if reading fails
     */
    @Nonnull
    private String readRaw( int c ) throws IOException
    {
        StringBuilder builder = new StringBuilder();
        int depth = 0;
        for( ;; )
        {
            switch( c )
            {
                case -1:
                    throw unexpected( c );
                case '"':
                    builder.append( '"' );
                    for( c = next(); c != '"'; c = next() )
                    {
                        if( c < 0 )
                        {
                            throw unexpected( c );
                        }
                        builder.append( (char)c );
                        if( c == '\\' )
                        {
                            c = next();
                            if( c < 0 )
                            {
                                throw unexpected( c );
                            }
                            builder.append( (char)c );
                        }
                    }
                    builder.append( '"' );
                    break;
                case '{':
                case '[':
                    depth++;
                    builder.append( (char)c );
                    break;
                case '}':
                case ']':
                    depth--;
                    builder.append( (char)c );
                    break;
                default:
                    if( depth == 0 && (c == ',' || c == ' ' || c == '\t' || c == '\r' || c == '\n') )
                    {
                        // the end of a number or literal
                        pending = c;
                        return builder.toString();
                    }
                    builder.append( (char)c );
            }
            if( depth <= 0 && (c == '"' || c == '}' || c == ']') )
            {
                if( depth < 0 )
                {
                    // the closing bracket behind a number or literal
                    builder.setLength( builder.length() - 1 );
                    pending = c;
                }
                return builder.toString();
            }
            c = next();
        }
    }

    /**
     * Read the next character that is not white space.
     *
     * @return the character or -1 at the end
     * @throws IOException if reading fails
     */
    private int nextNonWhitespace() throws IOException
    {
        for( ;; )
        {
            int c = next();
            if( c != ' ' && c != '\t' && c != '\r' && c != '\n' )
            {
                return c;
            }
        }
    }

    /**
     * Read the next character.
     *
     * @return the character or -1 at the end
     * @throws IOException if reading fails
     */
    private int next() throws IOException
    {
        int c = pending;
        if( c != -2 )
        {
            pending = -2;
            return c;
        }
        return reader.read();
    }

    /**
     * Create the exception for an unexpected character.
     *
     * @param c the character or -1
     * @return the exception
     */
    @Nonnull
    private static JsonException unexpected( int c )
    {
        return new JsonException( c < 0 ? "Unexpected end of JSON data." : "Unexpected character '" + (char)c + "'." );
    }

    /**
     * The class of a type: the raw class of a parameterized type, the bound of a type variable or wildcard.
     *
     * @param type the type
     * @return the class
     */
    @Nonnull
    static Class<?> rawClass( @Nonnull Type type )
    {
        if( type instanceof Class )
        {
            return (Class<?>)type;
        }
        if( type instanceof ParameterizedType )
        {
            return rawClass( ((ParameterizedType)type).getRawType() );
        }
        if( type instanceof GenericArrayType )
        {
            return rawClass( ((GenericArrayType)type).getGenericComponentType() ).arrayType();
        }
        if( type instanceof TypeVariable )
        {
            return rawClass( ((TypeVariable<?>)type).getBounds()[0] );
        }
        if( type instanceof WildcardType )
        {
            return rawClass( ((WildcardType)type).getUpperBounds()[0] );
        }
        return Object.class;
    }

    /**
     * A type argument of a parameterized type.
     *
     * @param type the type
     * @param index the index of the argument
     * @return the argument or Object.class if the type has none
     */
    @Nonnull
    static Type typeArgument( @Nonnull Type type, int index )
    {
        if( type instanceof ParameterizedType )
        {
            Type[] args = ((ParameterizedType)type).getActualTypeArguments();
            if( index < args.length && args[index] != null )
            {
                return args[index];
            }
        }
        return Object.class;
    }

    /**
     * Whether the type is an array type: an array class, a generic array or a parameterized type with an array class as
     * raw type, whose first argument is then the component type.
     *
     * @param type the type
     * @return true for an array type
     */
    static boolean isArrayType( @Nonnull Type type )
    {
        return rawClass( type ).isArray();
    }

    /**
     * The element type of an array type: the component type, or for a parameterized type with an array class as raw
     * type (an Object[] of int[] for example) its first argument.
     *
     * @param type the array type
     * @return the element type
     */
    @Nonnull
    static Type componentType( @Nonnull Type type )
    {
        if( type instanceof GenericArrayType )
        {
            return ((GenericArrayType)type).getGenericComponentType();
        }
        if( type instanceof ParameterizedType && ((ParameterizedType)type).getActualTypeArguments().length > 0 )
        {
            return typeArgument( type, 0 );
        }
        return rawClass( type ).getComponentType();
    }

    /**
     * The type of an array element from the type resolver.
     *
     * @param typeResolver the resolver
     * @param array the array that is filled
     * @param index the index of the element
     * @param elementType the element type of the array type
     * @return the type to read
     */
    @Nonnull
    static Type arrayValueType( @Nonnull JsonTypeResolver typeResolver, @Nonnull Object[] array, int index, @Nonnull Type elementType )
    {
        Type type = typeResolver.getArrayValueType( array, index, elementType );
        return type != null ? type : elementType;
    }

    /**
     * Create a collection: an ArrayList for List, Collection and Object, a HashSet for Set, else the class itself.
     *
     * @param raw the collection class
     * @return the new collection
     */
    @SuppressWarnings( "unchecked" )
    @Nonnull
    static Collection<Object> newCollection( @Nonnull Class<?> raw )
    {
        if( raw.isInterface() || Modifier.isAbstract( raw.getModifiers() ) || raw == Object.class )
        {
            return Set.class.isAssignableFrom( raw ) ? new HashSet<>() : new ArrayList<>();
        }
        return (Collection<Object>)ClassWrapper.getWrapper( raw, null ).newInstance();
    }

    /**
     * Create a map: a HashMap for Map and Object, else the class itself.
     *
     * @param raw the map class
     * @return the new map
     */
    @SuppressWarnings( "unchecked" )
    @Nonnull
    static Map<Object, Object> newMap( @Nonnull Class<?> raw )
    {
        if( raw.isInterface() || Modifier.isAbstract( raw.getModifiers() ) || raw == Object.class )
        {
            return new HashMap<>();
        }
        return (Map<Object, Object>)ClassWrapper.getWrapper( raw, null ).newInstance();
    }

    /**
     * Convert the text of a number into the class.
     *
     * @param text the number text
     * @param target the class to create
     * @return the number or the converted value
     */
    @Nonnull
    static Object numberValue( @Nonnull String text, @Nonnull Class<?> target )
    {
        if( target == String.class )
        {
            return text;
        }
        if( target == BigDecimal.class )
        {
            return new BigDecimal( text );
        }
        if( target == BigInteger.class )
        {
            return new BigInteger( text );
        }
        Number number;
        // a double or float target also reads the strings NaN and (-)Infinity that the writer writes
        if( target != Double.class && target != Float.class && target != double.class && target != float.class && text.indexOf( '.' ) < 0 && text.indexOf( 'e' ) < 0 && text.indexOf( 'E' ) < 0 )
        {
            long value;
            try
            {
                value = Long.parseLong( text );
            }
            catch( NumberFormatException e )
            {
                // an integer beyond the long range is read as a double where the target accepts one
                if( !target.isInstance( Double.valueOf( 0 ) ) )
                {
                    throw e;
                }
                return Double.valueOf( text );
            }
            if( value == (int)value )
            {
                number = Integer.valueOf( (int)value );
            }
            else
            {
                number = Long.valueOf( value );
            }
        }
        else
        {
            number = Double.valueOf( text );
        }
        return toType( number, target );
    }

    /**
     * Convert a simple value (String, Number, Boolean) into the class.
     *
     * @param value the value
     * @param target the class to create
     * @return the converted value
     */
    @Nullable
    static Object toType( @Nullable Object value, @Nonnull Class<?> target )
    {
        if( value == null )
        {
            return null;
        }
        if( target.isPrimitive() )
        {
            target = MethodType.methodType( target ).wrap().returnType();
        }
        if( target.isInstance( value ) )
        {
            return value;
        }
        if( target == String.class )
        {
            return value.toString();
        }
        if( value instanceof String )
        {
            String str = (String)value;
            if( Number.class.isAssignableFrom( target ) )
            {
                return numberValue( str, target );
            }
            if( target == Boolean.class )
            {
                return Boolean.valueOf( str );
            }
            if( target == Character.class && str.length() == 1 )
            {
                return Character.valueOf( str.charAt( 0 ) );
            }
            if( target.isEnum() )
            {
                return enumValue( target, str );
            }
            try
            {
                Constructor<?> ctor = target.getConstructor( String.class );
                return ctor.newInstance( str );
            }
            catch( ReflectiveOperationException e )
            {
                // not convertible, see below
            }
        }
        else if( value instanceof Number )
        {
            Number number = (Number)value;
            if( target == Integer.class )
            {
                return Integer.valueOf( number.intValue() );
            }
            if( target == Long.class )
            {
                return Long.valueOf( number.longValue() );
            }
            if( target == Double.class )
            {
                return Double.valueOf( number.doubleValue() );
            }
            if( target == Float.class )
            {
                return Float.valueOf( number.floatValue() );
            }
            if( target == Short.class )
            {
                return Short.valueOf( number.shortValue() );
            }
            if( target == Byte.class )
            {
                return Byte.valueOf( number.byteValue() );
            }
            if( target == Character.class )
            {
                return Character.valueOf( (char)number.intValue() );
            }
            if( target == BigInteger.class || target == BigDecimal.class )
            {
                return numberValue( number.toString(), target );
            }
        }
        throw new JsonException( "A value of " + value.getClass().getName() + " can not be converted to " + target.getName() + "." );
    }

    /**
     * Get an enum constant by name.
     *
     * @param target the enum class
     * @param name the name
     * @return the constant
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    @Nonnull
    private static Object enumValue( @Nonnull Class target, @Nonnull String name )
    {
        return Enum.valueOf( target, name );
    }
}
