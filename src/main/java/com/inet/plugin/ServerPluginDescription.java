package com.inet.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import javax.annotation.Nonnull;

/**
 * Describes a found plugin: its {@link PluginInfo} and the plugin itself, which is created on first use.
 */
public class ServerPluginDescription
{
    private final ServiceLoader.Provider<ServerPlugin> provider;

    private final PluginInfo info;

    private ServerPlugin plugin;

    /**
     * Create the description of a plugin class found by the {@link ServiceLoader}.
     * 
     * @param provider gives the plugin class and creates the plugin
     * @throws IllegalArgumentException if the class has no {@link PluginInfo}
     */
    ServerPluginDescription( @Nonnull ServiceLoader.Provider<ServerPlugin> provider )
    {
        this.provider = provider;
        this.info = provider.type().getAnnotation( PluginInfo.class );
        if( info == null )
        {
            throw new IllegalArgumentException( "The plugin " + provider.type().getName() + " has no @PluginInfo" );
        }
    }

    /**
     * Returns the id of the plugin.
     * 
     * @return the id
     */
    public @Nonnull String getId()
    {
        return info.id();
    }

    /**
     * Returns the version of the plugin.
     * 
     * @return the version
     */
    public @Nonnull String getVersion()
    {
        return info.version();
    }

    /**
     * Returns the plugin, created on the first call.
     * 
     * @return the plugin
     * @throws java.util.ServiceConfigurationError if the plugin can not be created
     */
    public synchronized @Nonnull ServerPlugin getServerPlugin()
    {
        if( plugin == null )
        {
            plugin = provider.get();
        }
        return plugin;
    }

    /**
     * Returns the class loader of the plugin class.
     * 
     * @return the class loader
     */
    @Nonnull
    ClassLoader getClassLoader()
    {
        return provider.type().getClassLoader();
    }

    /**
     * Whether the flags of the plugin hold the flag, ignoring case.
     * 
     * @param flag the flag, e.g. "core"
     * @return true if it holds it
     */
    boolean hasFlag( @Nonnull String flag )
    {
        return split( info.flags() ).stream().anyMatch( flag::equalsIgnoreCase );
    }

    /**
     * Returns the ids of the plugins that this plugin needs.
     * 
     * @return the ids
     */
    @Nonnull
    List<String> getDependencies()
    {
        return split( info.dependencies() );
    }

    /**
     * Returns the ids of the plugins that this plugin uses if they are present.
     * 
     * @return the ids
     */
    @Nonnull
    List<String> getOptionalDependencies()
    {
        return split( info.optionalDependencies() );
    }

    /**
     * Returns the ids of the plugins after which this plugin is initialized if they are present.
     * 
     * @return the ids
     */
    @Nonnull
    List<String> getInitAfter()
    {
        return split( info.initAfter() );
    }

    /**
     * Returns the packages of the plugin: those of its {@link PluginInfo}, else the package of the plugin class.
     * 
     * @return the package names
     */
    @Nonnull
    List<String> getPackages()
    {
        List<String> packages = split( info.packages() );
        if( packages.isEmpty() )
        {
            packages.add( provider.type().getPackageName() );
        }
        return packages;
    }

    /**
     * Split a list of the {@link PluginInfo}, separated by commas or semicolons.
     * 
     * @param list the list
     * @return the trimmed, non-empty entries
     */
    @Nonnull
    private static List<String> split( @Nonnull String list )
    {
        List<String> result = new ArrayList<>();
        for( String entry : list.split( "[,;]" ) )
        {
            if( !entry.trim().isEmpty() )
            {
                result.add( entry.trim() );
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return getId() + ' ' + getVersion();
    }
}
