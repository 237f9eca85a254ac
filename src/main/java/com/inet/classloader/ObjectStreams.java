package com.inet.classloader;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Object streams for the caches. The classes that are written or read are remembered by name, so that objects of
 * classes from any class loader (e.g. a plugin's) can be read back in the same run.
 */
public class ObjectStreams
{
    private static final Map<String, Class<?>> CLASSES = new ConcurrentHashMap<>();

    /**
     * Get a class that an object stream has written or read before.
     *
     * @param name the name of the class
     * @return the class or null if it was not seen
     */
    public static @Nullable Class<?> getClassFromCache( @Nonnull String name )
    {
        return CLASSES.get( name );
    }

    /**
     * An object output stream that remembers the class of each written class descriptor.
     */
    public static class CacheObjectOutputStream extends ObjectOutputStream
    {
        /**
         * Create the stream; writes the stream header.
         *
         * @param out the underlying stream
         * @throws IOException if writing the header fails
         */
        public CacheObjectOutputStream( @Nonnull OutputStream out ) throws IOException
        {
            super( out );
        }

        @Override
        protected void annotateClass( Class<?> cl )
        {
            CLASSES.putIfAbsent( cl.getName(), cl );
        }
    }

    /**
     * An object input stream that resolves classes through the remembered classes, then through
     * {@link LoaderUtils#classForName(String, ClassLoader)}.
     */
    public static class CacheObjectInputStream extends ObjectInputStream
    {
        private String lastResolvedClass;

        /**
         * Create the stream; reads the stream header.
         *
         * @param in the underlying stream
         * @throws IOException if reading the header fails
         */
        public CacheObjectInputStream( @Nonnull InputStream in ) throws IOException
        {
            super( in );
        }

        @Override
        protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
        {
            String name = desc.getName();
            lastResolvedClass = name;
            Class<?> clazz = CLASSES.get( name );
            if( clazz == null )
            {
                try
                {
                    clazz = LoaderUtils.classForName( name, null );
                }
                catch( ClassNotFoundException e )
                {
                    // e.g. a primitive type
                    return super.resolveClass( desc );
                }
                CLASSES.putIfAbsent( name, clazz );
            }
            return clazz;
        }

        /**
         * Get the name of the class that was resolved last, to tell where reading failed.
         *
         * @return the class name or null
         */
        public @Nullable String lastResolvedClass()
        {
            return lastResolvedClass;
        }
    }
}
