package com.inet.lib.json;

import com.inet.annotations.JsonField;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The JSON metadata of a class: its fields by JSON name, its no-arg constructor and its sub type resolver. One
 * instance per class is cached.
 */
class ClassWrapper
{

    private static final ClassValue<ClassWrapper> CACHE = new ClassValue<ClassWrapper>()
    {
        @Override
        protected ClassWrapper computeValue( Class<?> type )
        {
            return new ClassWrapper( type );
        }
    };

    @Nonnull
    private final Class<?>                 clazz;

    /** the fields of the class and its super classes by JSON name, the class's own fields first */
    @Nullable
    private volatile Map<String, Field>    fields;

    private Constructor<?>                 constructor;

    @Nullable
    private volatile JsonSubTypeResolver<?> subTypeResolver;

    /**
     * Create the wrapper of a class.
     *
     * @param clazz the class
     */
    private ClassWrapper( @Nonnull Class<?> clazz )
    {
        this.clazz = clazz;
    }

    /**
     * Collect the fields of the class and its super classes on first use, so that classes that are only created (a
     * collection or map class of the JDK) need no access to their fields.
     *
     * @return the fields by JSON name
     */
    @Nonnull
    private Map<String, Field> fields()
    {
        Map<String, Field> map = fields;
        if( map == null )
        {
            map = new LinkedHashMap<>();
            for( Class<?> type = clazz; type != null && type != Object.class; type = type.getSuperclass() )
            {
                for( Field field : type.getDeclaredFields() )
                {
                    int modifiers = field.getModifiers();
                    if( Modifier.isStatic( modifiers ) || Modifier.isTransient( modifiers ) || field.isSynthetic() )
                    {
                        continue;
                    }
                    JsonField jsonField = field.getAnnotation( JsonField.class );
                    String name = jsonField != null ? jsonField.name() : field.getName();
                    if( !map.containsKey( name ) )
                    {
                        field.setAccessible( true );
                        map.put( name, field );
                    }
                }
            }
            fields = map = Collections.unmodifiableMap( map );
        }
        return map;
    }

    /**
     * Get the wrapper of a class.
     *
     * @param clazz the class
     * @param cache the cache to use in place of the shared cache, or null for the shared cache
     * @return the wrapper
     */
    @Nonnull
    static ClassWrapper getWrapper( @Nonnull Class<?> clazz, @Nullable Map<Class<?>, ClassWrapper> cache )
    {
        if( cache == null )
        {
            return CACHE.get( clazz );
        }
        return cache.computeIfAbsent( clazz, ClassWrapper::new );
    }

    /**
     * Set a field of an instance to a read value; a null value leaves a primitive field as it is.
     *
     * @param instance the instance
     * @param field the field
     * @param value the value
     */
    static void setField( @Nonnull Object instance, @Nonnull Field field, @Nullable Object value )
    {
        if( value != null || !field.getType().isPrimitive() )
        {
            try
            {
                field.set( instance, value );
            }
            catch( IllegalAccessException e )
            {
                throw JsonException.create( e );
            }
        }
    }

    /**
     * Create a new instance through the no-arg constructor, also a private or protected one.
     *
     * @return the new instance
     */
    @Nonnull
    Object newInstance()
    {
        try
        {
            Constructor<?> ctor = constructor;
            if( ctor == null )
            {
                ctor = clazz.getDeclaredConstructor();
                ctor.setAccessible( true );
                constructor = ctor;
            }
            return ctor.newInstance();
        }
        catch( NoSuchMethodException e )
        {
            throw new JsonException( "No constructor without parameters in " + clazz.getName() + "." );
        }
        catch( ReflectiveOperationException e )
        {
            throw JsonException.create( e.getCause() != null ? e.getCause() : e );
        }
    }

    /**
     * Get the field for a JSON name.
     *
     * @param jsonName the name from {@link JsonField} or the field name
     * @return the field or null if the class has none with this name
     */
    @Nullable
    Field getField( @Nonnull String jsonName )
    {
        return fields().get( jsonName );
    }

    /**
     * The fields that are written, by JSON name.
     *
     * @return the fields
     */
    @Nonnull
    Map<String, Field> getFields()
    {
        return fields();
    }

    /**
     * Whether a sub type resolver is registered for this class.
     *
     * @return true if {@link #resolveType(Map, Map)} may return a sub class
     */
    boolean hasSubTypeResolver()
    {
        return subTypeResolver != null;
    }

    /**
     * Choose the class to create from the read fields.
     *
     * @param stringFields the simple fields
     * @param objectFields the other fields as JSON text
     * @return the class from the registered resolver, else the wrapped class
     */
    @Nonnull
    Class<?> resolveType( @Nonnull Map<String, Object> stringFields, @Nonnull Map<String, Object> objectFields )
    {
        JsonSubTypeResolver<?> resolver = subTypeResolver;
        return resolver == null ? clazz : resolver.resolveType( stringFields, objectFields );
    }

    /**
     * Set the resolver that chooses the sub class to create.
     *
     * @param subTypeResolver the resolver or null to create this class
     */
    void setSubTypeResolver( @Nullable JsonSubTypeResolver<?> subTypeResolver )
    {
        this.subTypeResolver = subTypeResolver;
    }
}
