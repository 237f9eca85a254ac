package com.inet.classloader;

import com.inet.logging.LogManager;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Loads classes, resource bundles and XML parsers with the right class loader.
 */
public class LoaderUtils
{
    /**
     * Looks up the bundles of the requested locale and its parents, then the base bundle, but never the bundles of the
     * server's default locale: the locale of the client decides.
     */
    private static final ResourceBundle.Control NO_FALLBACK = ResourceBundle.Control.getNoFallbackControl( ResourceBundle.Control.FORMAT_DEFAULT );

    /**
     * The bundle given for a missing bundle: it holds no key.
     */
    private static final ResourceBundle         EMPTY       = new ListResourceBundle()
                                                            {
                                                                @Override
                                                                protected Object[][] getContents()
                                                                {
                                                                    return new Object[0][];
                                                                }
                                                            };

    /**
     * Load a class by name: with the given class loader, else with the context class loader of the thread, else with
     * the class loader of this class.
     *
     * @param name the binary name of the class, e.g. <code>java.lang.String</code> or <code>[I</code>
     * @param loader the class loader to try first, or null
     * @return the class
     * @throws ClassNotFoundException if none of the class loaders knows the class
     */
    public static @Nonnull Class<?> classForName( @Nonnull String name, @Nullable ClassLoader loader ) throws ClassNotFoundException
    {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        for( ClassLoader cl : new ClassLoader[] { loader, context } )
        {
            if( cl != null )
            {
                try
                {
                    return Class.forName( name, false, cl );
                }
                catch( ClassNotFoundException e )
                {
                    // try the next class loader
                }
            }
        }
        return Class.forName( name, false, LoaderUtils.class.getClassLoader() );
    }

    /**
     * Load a resource bundle with the class loader of the caller. A missing bundle gives an empty bundle, so that
     * <code>getString</code> throws the {@link MissingResourceException} of the missing key.
     *
     * @param name the base name of the bundle, e.g. <code>com.inet.error.LanguageResources</code>
     * @param locale the locale
     * @param caller a class, a class loader or an object whose class loader finds the bundle; null for the class loader
     *            of this class
     * @return the bundle, never null
     */
    public static @Nonnull ResourceBundle getBundle( @Nonnull String name, @Nonnull Locale locale, @Nullable Object caller )
    {
        ClassLoader loader;
        if( caller instanceof Class )
        {
            loader = ((Class<?>)caller).getClassLoader();
        }
        else if( caller instanceof ClassLoader )
        {
            loader = (ClassLoader)caller;
        }
        else
        {
            loader = caller != null ? caller.getClass().getClassLoader() : null;
        }
        if( loader == null )
        {
            loader = LoaderUtils.class.getClassLoader();
        }
        try
        {
            return ResourceBundle.getBundle( name, locale, loader, NO_FALLBACK );
        }
        catch( MissingResourceException e )
        {
            LogManager.getConfigLogger().debug( "Resource bundle not found: " + name + " for " + locale );
            return EMPTY;
        }
    }

    /**
     * Create a factory for XML parsers of the Java runtime, independent of any XML library on the class path.
     *
     * @return the factory
     */
    public static @Nonnull DocumentBuilderFactory newDocumentBuilderFactory()
    {
        return DocumentBuilderFactory.newDefaultInstance();
    }
}
