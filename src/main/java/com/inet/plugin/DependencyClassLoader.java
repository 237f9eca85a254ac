package com.inet.plugin;

import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.shared.utils.CompoundEnumeration;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.PrivilegedAction;
import java.security.SecureClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Classloader of a plugin which contains a dependency resolver. In case a plugin load a class of a other plugin the
 * {@link DependencyClassLoader} of the other plugin is queried. This allows cyclic dependencies in case no UI content
 * of the plugins are involved.
 */
public class DependencyClassLoader extends URLClassLoader
{

    /**
     * List of dependencies for this classloader.
     */
    private final HashMap<String, ClassLoader> loaderByPackage = new HashMap<>();

    private final String pluginId;

    private final boolean useTranslationUrl;

    /**
     * This is created lazily by getResource and dropped by clearTranslation. It is read outside
     * the lock, so it must only be written under translationLock.
     */
    private URLClassLoader translationLoader;

    /**
     * The lock is static, so a single lock guards the translation loader of every instance.
     */
    private final static Object translationLock = new Object();

    /**
     * Create a DependencyClassLoader.
     * 
     * @param urls pathes to where in the class should be search.
     * @param pluginId of the plugin
     */
    public DependencyClassLoader( URL[] urls, String pluginId )
    {
        this( urls, pluginId, false );
    }

    /**
     * Create a DependencyClassLoader.
     * 
     * @param urls pathes to where in the class should be search.
     * @param pluginId of the plugin
     * @param useTranslationURL if true all property resources will be loaded together with the translation entry of
     *            this plugin.
     */
    DependencyClassLoader( URL[] urls, String pluginId, boolean useTranslationURL )
    {
        super( urls );
        this.pluginId = pluginId;
        this.useTranslationUrl = useTranslationURL;
    }

    /**
     * Create a DependencyClassLoader.
     * 
     * @param urls pathes to where in the class should be search.
     * @param parent for the class loader
     * @param pluginId of the plugin
     * @param useTranslationURL if true all property resources will be loaded together with the translation entry of
     *            this plugin.
     */
    DependencyClassLoader( URL[] urls, ClassLoader parent, String pluginId, boolean useTranslationURL )
    {
        super( urls, parent );
        this.pluginId = pluginId;
        this.useTranslationUrl = useTranslationURL;
    }

    /**
     * Returns the id of the plugin.
     * 
     * @return id the of the plugin.
     */
    public String getPluginId()
    {
        return pluginId;
    }

    /**
     * Mark an other classloader as dependency.
     * 
     * @param packageName for other plugin
     * @param cl the other plugin classloader
     * @throws IllegalStateException if a second classloader for the same dependency will be added and the other
     *             classloader is not the same classloader (e.g. redefine plugin property with an other version)
     */
    public void addClassLoader( String packageName, @Nonnull ClassLoader cl ) throws IllegalStateException
    {
        Objects.requireNonNull( cl, "ClassLoader" );
        // The put happens before the conflict check. When the exception is thrown, the new loader
        // has already replaced the old one in the map. Re-adding the same loader is allowed.
        ClassLoader loader = loaderByPackage.put( packageName, cl );
        if( loader != null && loader != cl )
        {
            throw new IllegalStateException( "Redefine classloader for package " + packageName + " of classloader " + cl
                + " and replace with " + loader );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class<?> loadClass( String name, boolean resolve ) throws ClassNotFoundException
    {
        // Platform classes go to the system loader first. If the class is not found there, the
        // search continues with the package mappings below.
        if( name.startsWith( "java." ) || name.startsWith( "javax." ) )
        {
            try
            {
                return systemLoader.loadClass( name );
            }
            catch( ClassNotFoundException ex )
            {
            }
        }
        // The loop walks outward from the class name through each enclosing package. For "a.b.C"
        // it checks "a.b", then "a", then "" (the mapping for the root package), and then it
        // stops.
        String pack = name;
        ClassNotFoundException err = null;
        while( !pack.isEmpty() )
        {
            int index = pack.lastIndexOf( '.' );
            if( index < 0 )
            {
                index = 0;
            }
            pack = pack.substring( 0, index );
            ClassLoader cl = loaderByPackage.get( pack );
            if( cl != null )
            {
                try
                {
                    // A package mapped to this loader itself goes straight to the URLClassLoader
                    // lookup, so this method does not recurse into itself.
                    return cl != this ? cl.loadClass( name ) : super.loadClass( name, resolve );
                }
                catch( ClassNotFoundException ex )
                {
                    // The first failure is kept as the exception to throw. A failure without a
                    // cause also gets a note naming the plugin and package that were tried.
                    if( err == null )
                    {
                        err = ex;
                    }
                    if( ex.getCause() == null )
                    {
                        err.addSuppressed( new Exception( describeDependency( cl, pack ) ) );
                    }
                }
                catch( NoClassDefFoundError ex )
                {
                    // A NoClassDefFoundError caused by a missing class replaces the recorded
                    // error. Any other NoClassDefFoundError is dropped, and the walk continues.
                    if( ex.getCause() instanceof ClassNotFoundException )
                    {
                        err = (ClassNotFoundException)ex.getCause();
                        if( err.getCause() == null )
                        {
                            err.addSuppressed( new Exception( describeDependency( cl, pack ) ) );
                        }
                    }
                }
            }
        }
        // The last resort is normal parent delegation plus this plugin's own URLs. On failure, the
        // thrown exception lists the plugin id, its URLs and all mapped packages.
        try
        {
            return super.loadClass( name, resolve );
        }
        catch( ClassNotFoundException ex )
        {
            if( err == null )
            {
                err = ex;
            }
            err.addSuppressed( new Exception( "Plugin " + pluginId + " " + Arrays.asList( getURLs() )
                + "\n\tdependencies: " + loaderByPackage.keySet() ) );
            throw err;
        }
    }

    private String describeDependency( ClassLoader cl, String pack )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "Plugin " ).append( pluginId );
        sb.append( " for package " ).append( pack );
        if( cl instanceof DependencyClassLoader )
        {
            sb.append( " in dependencies " ).append( ((DependencyClassLoader)cl).pluginId );
        }
        return sb.toString();
    }

    /**
     * The loader is swapped out under the lock and closed outside it. The next getResource call
     * builds a fresh loader, so changed translation files are picked up.
     */
    public void clearTranslation()
    {
        if( useTranslationUrl )
        {
            URLClassLoader cl;
            synchronized( translationLock )
            {
                cl = translationLoader;
                translationLoader = null;
            }
            if( cl != null )
            {
                try
                {
                    cl.close();
                }
                catch( IOException e )
                {
                    LogManager.getConfigLogger().error( e );
                }
            }
        }
    }

    @Override
    public URL getResource( String name )
    {
        if( useTranslationUrl )
        {
            // This is an unsynchronized fast path. When it finds null, the loader is built under
            // the lock with a second null check, so only one loader is kept.
            ClassLoader cl = translationLoader;
            if( cl == null )
            {
                // Until the core plugin id is known, translations are skipped and nothing is
                // cached, so a later call will try again.
                if( ServerPluginManager.getInstance().getCorePluginId() == null )
                {
                    return findResourceInDependencies( name );
                }
                ResourceFile translationDir = ServerPluginManager.getInstance().getTranslationsDir();
                URL[] urls;
                try
                {
                    // The URL is used even when the zip does not exist. exists() only controls the
                    // debug message, and a missing zip just finds no resources.
                    ResourceFile translation = translationDir.createChild( pluginId + ".translation.zip" );
                    if( translation.exists() )
                    {
                        LogManager.getConfigLogger().debug( "Use custom translation for plugin: " + pluginId );
                    }
                    URL url = translation.getURL();
                    urls = new URL[] { url };
                }
                catch( MalformedURLException e )
                {
                    urls = new URL[0];
                }
                synchronized( translationLock )
                {
                    if( translationLoader == null )
                    {
                        // With a null parent, only the bootstrap loader is consulted before the
                        // zip, never the application class path.
                        translationLoader = new URLClassLoader( urls, null );
                    }
                    cl = translationLoader;
                }
            }
            InputStream in = cl.getResourceAsStream( name );
            if( in != null )
            {
                // For .properties files, this plugin's own file is written first and the
                // translation after it, separated by a newline. Properties.load keeps the last
                // value for a key, so translated keys override the defaults, and untranslated ones
                // still come from the base file.
                URL base = !name.endsWith( ".properties" ) ? null : super.getResource( name );
                // property resource without translation must be also found if the translation file is loaded
                FastByteArrayOutputStream out = new FastByteArrayOutputStream();
                try
                {
                    if( base != null )
                    {
                        try (InputStream baseIn = base.openStream())
                        {
                            IOFunctions.copyData( baseIn, out );
                        }
                        out.write( '\n' );
                    }
                    try (InputStream plIn = in)
                    {
                        IOFunctions.copyData( plIn, out );
                    }
                    // The merged bytes are returned as a data URL. On an IOException, the code
                    // falls through to the normal dependency lookup.
                    return IOFunctions.getDataUrl( "", out.toByteArray() );
                }
                catch( IOException e )
                {
                    LogManager.getConfigLogger().error( e );
                }
            }
        }
        return findResourceInDependencies( name );
    }

    /**
     * Search in all dependencies for the resource
     * 
     * @param name of the resource
     * @return the url or null.
     */
    private URL findResourceInDependencies( String name )
    {
        // This is the same outward walk as in loadClass, but on '/' separators, which are mapped
        // to '.' for the key. For "a/b/x.txt" it checks "a.b", then "a", then "".
        String pack = name;
        while( !pack.isEmpty() )
        {
            int index = pack.lastIndexOf( '/' );
            if( index < 0 )
            {
                index = 0;
            }
            pack = pack.substring( 0, index );
            ClassLoader cl = loaderByPackage.get( pack.replace( '/', '.' ) );
            if( cl != null )
            {
                // The first mapped loader that has the resource wins. If none has it, this
                // loader's own lookup decides.
                URL res = cl != this ? cl.getResource( name ) : super.getResource( name );
                if( res != null )
                {
                    return res;
                }
            }
        }
        return super.getResource( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Enumeration<java.net.@Nonnull URL> getResources( @Nonnull String name ) throws IOException
    {
        ArrayList<Enumeration<URL>> list = new ArrayList<>();
        collectResources( name, list, new HashSet<>() );
        // Dependencies come first, in HashMap iteration order, and this loader's own resources
        // come last. Each loader's own lookup includes its parent chain, so parent resources can
        // appear more than once.
        return new CompoundEnumeration<>( list.toArray( new Enumeration[list.size()] ) );
    }

    /**
     * Returns the ClassLoader which is the origin for the request resource.
     * 
     * @param name resource name
     * @return the ClassLoader or null if resource is not found
     */
    public @Nullable ClassLoader getClassLoaderOfResource( String name )
    {
        URL url = findResourceInDependencies( name );
        if( url == null )
        {
            return null;
        }
        // For a jar URL, getFile gives text like "file:/p/x.jar!/a/b.txt", which starts with the
        // jar's entry "file:/p/x.jar" in getURLs. Other protocols are compared by the full URL
        // string.
        return findLoaderForResource( name, "jar".equals( url.getProtocol() ) ? url.getFile() : url.toString(),
                                      new HashSet<>() );
    }

    /**
     * Helper function for getClassLoaderOfResource.
     * 
     * @param name resource name
     * @param urlPrefix the location of the found resource
     * @param dejaVu the already visited class loaders
     * @return the ClassLoader or null if resource is not found
     */
    private @Nullable ClassLoader findLoaderForResource( String name, String urlPrefix,
                                                         Set<DependencyClassLoader> dejaVu )
    {
        // Visited loaders are recorded so that cyclic plugin dependencies end instead of recursing
        // forever.
        if( !dejaVu.add( this ) )
        {
            return null;
        }
        String pack = name;
        while( !pack.isEmpty() )
        {
            int index = pack.lastIndexOf( '/' );
            if( index < 0 )
            {
                index = 0;
            }
            pack = pack.substring( 0, index );
            ClassLoader cl = loaderByPackage.get( pack.replace( '/', '.' ) );
            if( cl != null )
            {
                // The check is on the exact class, so a subclass is treated like a foreign loader
                // and only asked through getResource.
                if( cl.getClass() == DependencyClassLoader.class )
                {
                    ClassLoader c = ((DependencyClassLoader)cl).findLoaderForResource( name, urlPrefix, dejaVu );
                    if( c != null )
                    {
                        return c;
                    }
                }
                else
                {
                    URL res = cl.getResource( name );
                    if( res != null )
                    {
                        return cl;
                    }
                }
            }
        }
        URL[] urls = getURLs();
        for( URL url : urls )
        {
            if( urlPrefix.startsWith( url.toString() ) )
            {
                return this;
            }
        }
        return null;
    }

    private void collectResources( String name, ArrayList<Enumeration<URL>> list, HashSet<ClassLoader> dejaVu )
        throws IOException
    {
        // This loader is marked before its dependencies are visited, so a cycle back to it is
        // skipped and each loader contributes at most once.
        dejaVu.add( this );
        for( ClassLoader cl : loaderByPackage.values() )
        {
            if( !dejaVu.contains( cl ) )
            {
                if( cl instanceof DependencyClassLoader )
                {
                    ((DependencyClassLoader)cl).collectResources( name, list, dejaVu );
                }
                else
                {
                    dejaVu.add( cl );
                    list.add( cl.getResources( name ) );
                }
            }
        }
        list.add( super.getResources( name ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PermissionCollection getPermissions( CodeSource codesource )
    {
        ClassLoader secure = null;
        try
        {
            // Delegation only happens with a security manager. Permissions then come from the
            // loader that loaded this class, through the reflected protected method. Any failure
            // is logged and falls back to the default.
            if( System.getSecurityManager() != null )
            {
                initPermissionMethod();
                secure = getClass().getClassLoader();
                if( getPermissionsMethod != null && secure instanceof SecureClassLoader )
                {
                    return (PermissionCollection)getPermissionsMethod.invoke( secure, codesource );
                }
            }
            return super.getPermissions( codesource );
        }
        catch( Exception ex )
        {
            LogManager.getConfigLogger().error( secure );
            LogManager.getConfigLogger().error( ex );
            return super.getPermissions( codesource );
        }
    }

    /**
     * The system loader is looked up once, in a privileged block, so that later loadClass calls do
     * not need that permission.
     */
    private static final ClassLoader systemLoader = AccessController.doPrivileged(
                                                                             new PrivilegedAction<ClassLoader>()
                                                                             {

                                                                                 @Override
                                                                                 public ClassLoader run()
                                                                                 {
                                                                                     return ClassLoader.getSystemClassLoader();
                                                                                 }
                                                                             } );

    /**
     * These fields are not synchronized. Concurrent first calls may each run the lookup, but they
     * store the same outcome.
     */
    private static boolean permissionMethodInitialized;

    private static Method getPermissionsMethod;

    private void initPermissionMethod()
    {
        if( !permissionMethodInitialized )
        {
            // Initialize only once
            permissionMethodInitialized = true;
            Method method = null;
            // Try to set the getPermission method accessible for calls for SecureClassLoaders
            try
            {
                // getPermissions is protected, so it has to be made accessible. If access is
                // refused, the method stays null and the default permissions are used from then
                // on.
                method = SecureClassLoader.class.getDeclaredMethod( "getPermissions", new Class[] {CodeSource.class} );
                method.setAccessible( true );
            }
            catch( Exception e )
            {
                LogManager.getConfigLogger().warn( e );
                method = null;
            }
            getPermissionsMethod = method;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addURL( URL url )
    {
        // This widens the protected addURL to public, so paths can be added after the loader is
        // constructed.
        super.addURL( url );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return getClass().getName() + '@' + pluginId;
    }
}
