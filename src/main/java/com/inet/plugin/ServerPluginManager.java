package com.inet.plugin;

import com.inet.classloader.BaseLocator;
import com.inet.http.EmbeddedServletContainer;
import com.inet.http.ExpandableServletRequestListener;
import com.inet.logging.LogManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.help.HelpProvider;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.Filter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Finds the plugins, starts them in the order of their dependencies and holds the extensions that they register.
 * Plugins are found with the {@link ServiceLoader}: those on the class path, and each jar in the plugin folder in
 * its own {@link DependencyClassLoader}.
 */
public class ServerPluginManager
{
    /**
     * Whether the servlet API is present.
     */
    public static final boolean IS_SERVLET_API = isServletApi();

    /**
     * The states of the plugin manager.
     */
    public enum ServerPluginManagerState
    {
        /** No plugin has been started. */
        PRE_INIT,
        /** The plugins are being started. */
        STARTING,
        /** All plugins have been started. */
        INIT
    }

    private static final ServerPluginManager INSTANCE = new ServerPluginManager();

    /**
     * The extensions registered with {@link #register(Class, Object)}, by their type.
     */
    private final Map<Class<?>, List<Object>> extensions = new ConcurrentHashMap<>();

    private volatile ServerPluginManagerState state = ServerPluginManagerState.PRE_INIT;

    private volatile String corePluginId;

    /**
     * The plugins found, in the order they were found; null until they are searched.
     */
    private List<ServerPluginDescription> found;

    /**
     * The plugins that {@link #init(ServerPluginDescription)} starts, in their order.
     */
    private volatile List<ServerPluginDescription> started = new ArrayList<>();

    /**
     * Returns the plugin manager of this process.
     * 
     * @return the manager
     */
    public static @Nonnull ServerPluginManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns the state.
     * 
     * @return the state
     */
    public @Nonnull ServerPluginManagerState getState()
    {
        return state;
    }

    /**
     * Returns the id of the core plugin.
     * 
     * @return the id, or null until the core plugin is loaded
     */
    public @Nullable String getCorePluginId()
    {
        return corePluginId;
    }

    /**
     * Returns the folder of the plugin jars: "plugins" in the base directory.
     * 
     * @return the folder
     */
    public @Nonnull ResourceFile getPluginDir()
    {
        return BaseLocator.getBaseDirectory().createChild( "plugins" );
    }

    /**
     * Returns the folder of the custom translations of the plugins: "translations" in the base directory.
     * 
     * @return the folder
     */
    public @Nonnull ResourceFile getTranslationsDir()
    {
        return BaseLocator.getBaseDirectory().createChild( "translations" );
    }

    /**
     * Find the plugins and return the core plugin to start.
     * 
     * @param pluginId the id of the core plugin, ignoring case, or null for the first plugin flagged "core"
     * @return the plugin, or null if there is none
     */
    public @Nullable ServerPluginDescription loadCoreServerPluginDescriptionForServerStart( @Nullable String pluginId )
    {
        for( ServerPluginDescription description : getPlugins() )
        {
            if( pluginId == null ? description.hasFlag( "core" ) : description.getId().equalsIgnoreCase( pluginId ) )
            {
                corePluginId = description.getId();
                return description;
            }
        }
        return null;
    }

    /**
     * Returns the plugins, found on the first call: those on the class path first, then those of the jars in the
     * plugin folder in the order of the file names. Each jar gets a {@link DependencyClassLoader} that reaches the
     * packages of the plugins it depends on.
     * 
     * @return the plugins
     */
    @Nonnull
    private synchronized List<ServerPluginDescription> getPlugins()
    {
        if( found == null )
        {
            Map<String, ServerPluginDescription> byId = new LinkedHashMap<>();
            ClassLoader parent = ServerPluginManager.class.getClassLoader();
            collect( parent, null, byId );
            File[] jars = new File( getPluginDir().toString() ).listFiles( f -> f.isFile() && f.getName().toLowerCase().endsWith( ".jar" ) );
            if( jars != null )
            {
                Arrays.sort( jars );
                for( File jar : jars )
                {
                    String name = jar.getName().substring( 0, jar.getName().length() - 4 );
                    try
                    {
                        DependencyClassLoader loader = new DependencyClassLoader( new URL[] { jar.toURI().toURL() }, parent, name, true );
                        collect( loader, loader, byId );
                    }
                    catch( MalformedURLException ex )
                    {
                        LogManager.getConfigLogger().error( "Plugin jar " + jar + " can not be loaded", ex );
                    }
                }
            }
            for( ServerPluginDescription description : byId.values() )
            {
                if( description.getClassLoader() instanceof DependencyClassLoader )
                {
                    DependencyClassLoader loader = (DependencyClassLoader)description.getClassLoader();
                    List<String> dependencies = new ArrayList<>( description.getDependencies() );
                    dependencies.addAll( description.getOptionalDependencies() );
                    for( String id : dependencies )
                    {
                        ServerPluginDescription dependency = byId.get( id );
                        if( dependency != null && dependency.getClassLoader() instanceof DependencyClassLoader && dependency.getClassLoader() != loader )
                        {
                            for( String packageName : dependency.getPackages() )
                            {
                                try
                                {
                                    loader.addClassLoader( packageName, dependency.getClassLoader() );
                                }
                                catch( IllegalStateException ex )
                                {
                                    LogManager.getConfigLogger().error( ex );
                                }
                            }
                        }
                    }
                }
            }
            found = new ArrayList<>( byId.values() );
        }
        return found;
    }

    /**
     * Add the plugins that the {@link ServiceLoader} finds with a class loader. A plugin whose id was already found
     * is left out.
     * 
     * @param loader the class loader to search
     * @param own if not null, only the plugin classes of this loader are taken, not those of its parents
     * @param byId receives the plugins by their id
     */
    private static void collect( @Nonnull ClassLoader loader, @Nullable ClassLoader own,
                                 @Nonnull Map<String, ServerPluginDescription> byId )
    {
        Iterator<ServiceLoader.Provider<ServerPlugin>> providers = ServiceLoader.load( ServerPlugin.class, loader ).stream().iterator();
        while( true )
        {
            try
            {
                if( !providers.hasNext() )
                {
                    return;
                }
                ServiceLoader.Provider<ServerPlugin> provider = providers.next();
                if( own != null && provider.type().getClassLoader() != own )
                {
                    continue;
                }
                ServerPluginDescription description = new ServerPluginDescription( provider );
                ServerPluginDescription other = byId.putIfAbsent( description.getId(), description );
                if( other != null )
                {
                    LogManager.getConfigLogger().error( "Plugin " + description.getId() + " in " + loader
                        + " is left out, it was already found in " + other.getClassLoader() );
                }
                else
                {
                    LogManager.getConfigLogger().info( "Plugin found: " + description + " in " + loader );
                }
            }
            catch( ServiceConfigurationError | RuntimeException | LinkageError ex )
            {
                LogManager.getConfigLogger().error( ex );
            }
        }
    }

    /**
     * Start the core plugin and the other plugins: register the application description of the core, call
     * {@link ServerPlugin#registerExtension(ServerPluginManager)} and then {@link ServerPlugin#init(ServerPluginManager)}
     * of each plugin in the order of their dependencies, register their help, and inform the dynamic extension
     * listeners. Other plugins flagged "core" are not started.
     * 
     * @param core the core plugin, a {@link CoreServerPlugin}
     * @throws IllegalStateException if the manager was already started
     */
    public void init( @Nonnull ServerPluginDescription core )
    {
        synchronized( this )
        {
            if( state != ServerPluginManagerState.PRE_INIT )
            {
                throw new IllegalStateException( "The plugin manager is already in state " + state );
            }
            state = ServerPluginManagerState.STARTING;
        }
        corePluginId = core.getId();
        CoreServerPlugin corePlugin = (CoreServerPlugin)core.getServerPlugin();
        corePlugin.preInit( core );
        register( ApplicationDescription.class, corePlugin.getApplicationDescription() );
        // The HTTP layer registers ExpandableServletRequestListener.BLOCK_FILTER here as a dynamic jakarta.servlet.Filter
        // extension, which blocks requests until the listener is set up.
        if( IS_SERVLET_API )
        {
            DynamicExtensionManager.getInstance().register( Filter.class, ExpandableServletRequestListener.BLOCK_FILTER );
        }

        List<ServerPluginDescription> plugins = sortByDependencies( core, getPlugins() );
        started = plugins;
        for( ServerPluginDescription description : plugins )
        {
            LogManager.getConfigLogger().info( "Register extensions of plugin " + description );
            description.getServerPlugin().registerExtension( this );
        }
        for( ServerPluginDescription description : plugins )
        {
            LogManager.getConfigLogger().info( "Init plugin " + description );
            description.getServerPlugin().init( this );
            PluginEvent event = new PluginEvent( description.getId() );
            for( ServerPluginManagerListener listener : get( ServerPluginManagerListener.class ) )
            {
                listener.pluginInitialized( event );
            }
        }
        registerHelp( plugins );
        state = ServerPluginManagerState.INIT;
        DynamicExtensionManager.getInstance().refreshAllListeners();
        // The HTTP layer starts the embedded servlet container here if no servlet context is set, that is if the
        // program was not deployed into another container.
        if( IS_SERVLET_API && ServletUtils.getServletContext() == null )
        {
            EmbeddedServletContainer.start();
        }
    }

    /**
     * Returns the plugins to start in their order: the core first, then each plugin after those it depends on, uses
     * or is initialized after. A plugin whose required dependency is missing is left out, as are other core plugins.
     * In a cycle the plugin found first goes first.
     * 
     * @param core the core plugin
     * @param all all plugins found
     * @return the plugins in their order
     */
    @Nonnull
    private static List<ServerPluginDescription> sortByDependencies( @Nonnull ServerPluginDescription core,
                                                                     @Nonnull List<ServerPluginDescription> all )
    {
        List<ServerPluginDescription> rest = new ArrayList<>();
        for( ServerPluginDescription description : all )
        {
            if( description != core && !description.hasFlag( "core" ) )
            {
                rest.add( description );
            }
        }
        Set<String> ids = new HashSet<>();
        boolean removed = true;
        while( removed )
        {
            removed = false;
            ids.clear();
            ids.add( core.getId() );
            rest.forEach( d -> ids.add( d.getId() ) );
            for( Iterator<ServerPluginDescription> it = rest.iterator(); it.hasNext(); )
            {
                ServerPluginDescription description = it.next();
                for( String dependency : description.getDependencies() )
                {
                    if( !ids.contains( dependency ) )
                    {
                        LogManager.getConfigLogger().error( "Plugin " + description.getId() + " is not started, it needs the missing plugin " + dependency );
                        it.remove();
                        removed = true;
                        break;
                    }
                }
            }
        }

        List<ServerPluginDescription> ordered = new ArrayList<>();
        ordered.add( core );
        Set<String> done = new HashSet<>();
        done.add( core.getId() );
        while( !rest.isEmpty() )
        {
            ServerPluginDescription next = null;
            for( ServerPluginDescription description : rest )
            {
                List<String> before = new ArrayList<>( description.getDependencies() );
                before.addAll( description.getOptionalDependencies() );
                before.addAll( description.getInitAfter() );
                if( before.stream().allMatch( id -> done.contains( id ) || !ids.contains( id ) ) )
                {
                    next = description;
                    break;
                }
            }
            if( next == null )
            {
                next = rest.get( 0 );
                LogManager.getConfigLogger().warn( "Cyclic plugin dependencies, " + next.getId() + " is started before one of " + next.getDependencies() );
            }
            rest.remove( next );
            ordered.add( next );
            done.add( next.getId() );
        }
        return ordered;
    }

    /**
     * Let the plugins add their help providers and register these as {@link HelpProvider} extensions.
     * 
     * @param plugins the started plugins
     */
    private void registerHelp( @Nonnull List<ServerPluginDescription> plugins )
    {
        Set<String> ids = plugins.stream().map( ServerPluginDescription::getId ).collect( Collectors.toSet() );
        HelpProviderContainer container = new HelpProviderContainer( ids, null );
        for( ServerPluginDescription description : plugins )
        {
            description.getServerPlugin().registerHelp( container );
        }
        for( HelpProvider provider : container.getList() )
        {
            register( HelpProvider.class, provider );
        }
    }

    /**
     * Register an extension. Plugins do this in {@link ServerPlugin#registerExtension(ServerPluginManager)}; at run
     * time extensions are added with the {@link DynamicExtensionManager}.
     * 
     * @param <T> the type of the extension
     * @param type the type under which the extension is found
     * @param instance the extension; null is ignored
     */
    public <T> void register( @Nonnull Class<T> type, @Nullable T instance )
    {
        if( instance == null )
        {
            return;
        }
        extensions.computeIfAbsent( type, t -> new CopyOnWriteArrayList<>() ).add( instance );
        LogManager.getConfigLogger().debug( "  - register " + type.getName() + ": " + instance.getClass().getName() );
    }

    /**
     * Returns the extensions of a type: the registered ones and then the dynamic ones.
     * 
     * @param <T> the type of the extensions
     * @param type the type
     * @return a new list
     */
    public <T> @Nonnull List<T> get( @Nonnull Class<T> type )
    {
        List<T> list = getStaticExtensions( type );
        List<T> registered = DynamicExtensionManager.getInstance().getRegistered( type );
        if( registered != null )
        {
            list.addAll( registered );
        }
        return list;
    }

    /**
     * Returns the extensions registered with {@link #register(Class, Object)} for a type.
     * 
     * @param <T> the type of the extensions
     * @param type the type
     * @return a new list, which the caller may change
     */
    @SuppressWarnings( "unchecked" )
    public <T> @Nonnull List<T> getStaticExtensions( @Nonnull Class<? super T> type )
    {
        List<Object> list = extensions.get( type );
        return list == null ? new ArrayList<>() : new ArrayList<>( (List<T>)(List<?>)list );
    }

    /**
     * Returns the extensions registered with {@link #register(Class, Object)} for a type that are a
     * {@link NamedExtension}.
     * 
     * @param <T> the type of the extensions
     * @param type the type
     * @return a new list, which the caller may change
     */
    public <T> @Nonnull List<T> getStaticNamedExtensions( @Nonnull Class<? super T> type )
    {
        List<T> list = getStaticExtensions( type );
        list.removeIf( e -> !(e instanceof NamedExtension) );
        return list;
    }

    /**
     * Returns the only extension of a type.
     * 
     * @param <T> the type of the extension
     * @param type the type
     * @return the extension
     * @throws IllegalStateException if there is none or more than one
     */
    public <T> @Nonnull T getSingleInstance( @Nonnull Class<T> type )
    {
        T instance = getOptionalInstance( type );
        if( instance == null )
        {
            throw new IllegalStateException( "No extension is registered for " + type.getName() );
        }
        return instance;
    }

    /**
     * Returns the extension of a type if there is one.
     * 
     * @param <T> the type of the extension
     * @param type the type
     * @return the extension or null if there is none
     * @throws IllegalStateException if there is more than one
     */
    public <T> @Nullable T getOptionalInstance( @Nonnull Class<T> type )
    {
        List<T> list = get( type );
        if( list.size() > 1 )
        {
            throw new IllegalStateException( "More than one extension is registered for " + type.getName() + ": " + list );
        }
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * Returns the extension of a type with a name.
     * 
     * @param <T> the type of the extension
     * @param type the type
     * @param name the name, or null for the first extension
     * @param useDefault whether the first extension is taken if none has the name
     * @return the extension
     * @throws IllegalStateException if no extension fits
     */
    public <T extends NamedExtension> @Nonnull T getSingleInstanceByName( @Nonnull Class<T> type, @Nullable String name,
                                                                          boolean useDefault )
    {
        return selectInstanceByName( get( type ), type, name, useDefault );
    }

    /**
     * Select the extension with a name from a list.
     * 
     * @param <T> the type of the extension
     * @param list the extensions
     * @param type the type, for the message
     * @param name the name, or null for the first extension
     * @param useDefault whether the first extension is taken if none has the name
     * @return the extension
     * @throws IllegalStateException if no extension fits
     */
    public static <T extends NamedExtension> @Nonnull T selectInstanceByName( @Nonnull List<T> list, @Nonnull Class<T> type,
                                                                              @Nullable String name, boolean useDefault )
    {
        if( !list.isEmpty() )
        {
            if( name == null )
            {
                return list.get( 0 );
            }
            for( T extension : list )
            {
                if( name.equals( extension.getExtensionName() ) )
                {
                    return extension;
                }
            }
            if( useDefault )
            {
                return list.get( 0 );
            }
        }
        throw new IllegalStateException( "No extension " + (name == null ? "" : "'" + name + "' ") + "is registered for " + type.getName() );
    }

    /**
     * Returns a description of the Java, the system and the plugins, for error messages.
     * 
     * @return the text, starting with a line break
     */
    public static @Nonnull String getDiagnostic()
    {
        ServerPluginManager manager = getInstance();
        return "\nJava " + System.getProperty( "java.version" ) + " (" + System.getProperty( "java.vendor" ) + "), "
            + System.getProperty( "os.name" ) + ' ' + System.getProperty( "os.version" ) + "\nPlugin manager "
            + manager.state + ", core plugin " + manager.corePluginId + ", plugins " + manager.started;
    }

    /**
     * Whether the servlet API can be loaded.
     * 
     * @return true if it is present
     */
    private static boolean isServletApi()
    {
        try
        {
            Class.forName( "jakarta.servlet.Servlet", false, ServerPluginManager.class.getClassLoader() );
            return true;
        }
        catch( ClassNotFoundException | LinkageError ex )
        {
            return false;
        }
    }
}
