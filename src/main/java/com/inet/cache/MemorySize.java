package com.inet.cache;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An object that can estimate the heap memory it uses. The static helpers estimate for a 64 bit JVM with compressed
 * references: 12 bytes object header, 4 bytes per reference, sizes aligned to 8 bytes.
 */
public interface MemorySize
{
    /**
     * Estimate the memory this object uses.
     *
     * @return the size in bytes
     */
    long getSizeInMemory();

    /**
     * Estimate the memory of one value of the class. For a primitive type this is the size of the value, for any other
     * class the shallow size of an instance, e.g. 16 for an Integer and 24 for a Long.
     *
     * @param clazz the class
     * @return the size in bytes
     */
    static int getSizeOfClass( @Nonnull Class<?> clazz )
    {
        return Sizes.CLASS_SIZES.get( clazz ).intValue();
    }

    /**
     * Estimate the memory of an object: its own estimate if it is a {@link MemorySize}, 40 bytes plus 2 per char for a
     * String, the header and the elements for an array, else the shallow size of its class.
     *
     * @param obj the object, may be null
     * @return the size in bytes, 0 for null
     */
    static long getSizeOfObject( @Nullable Object obj )
    {
        if( obj == null )
        {
            return 0;
        }
        if( obj instanceof MemorySize )
        {
            return ( (MemorySize)obj ).getSizeInMemory();
        }
        if( obj instanceof String )
        {
            return 40 + ( (String)obj ).length() * 2L;
        }
        Class<?> clazz = obj.getClass();
        if( clazz.isArray() )
        {
            Class<?> component = clazz.getComponentType();
            int elementSize = component.isPrimitive() ? getSizeOfClass( component ) : 4;
            return Sizes.align( 16 + (long)Array.getLength( obj ) * elementSize );
        }
        return getSizeOfClass( clazz );
    }
}

/**
 * Computes and caches the sizes per class.
 */
final class Sizes
{
    static final ClassValue<Integer> CLASS_SIZES = new ClassValue<Integer>()
    {
        @Override
        protected Integer computeValue( Class<?> clazz )
        {
            if( clazz.isPrimitive() )
            {
                return Integer.valueOf( primitiveSize( clazz ) );
            }
            long size = 12;
            for( Class<?> c = clazz; c != null; c = c.getSuperclass() )
            {
                for( Field field : c.getDeclaredFields() )
                {
                    if( !Modifier.isStatic( field.getModifiers() ) )
                    {
                        Class<?> type = field.getType();
                        size += type.isPrimitive() ? primitiveSize( type ) : 4;
                    }
                }
            }
            return Integer.valueOf( (int)align( size ) );
        }
    };

    private Sizes()
    {
        // static only
    }

    /**
     * The size of a value of a primitive type.
     *
     * @param type the primitive type
     * @return the size in bytes
     */
    private static int primitiveSize( @Nonnull Class<?> type )
    {
        if( type == long.class || type == double.class )
        {
            return 8;
        }
        if( type == int.class || type == float.class )
        {
            return 4;
        }
        if( type == short.class || type == char.class )
        {
            return 2;
        }
        return 1; // byte, boolean, void
    }

    /**
     * Round up to the next multiple of 8.
     *
     * @param size the size
     * @return the aligned size
     */
    static long align( long size )
    {
        return ( size + 7 ) & ~7L;
    }
}
