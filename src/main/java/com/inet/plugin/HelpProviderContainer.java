package com.inet.plugin;

import com.inet.error.ErrorCode;
import com.inet.error.ErrorHelpExtension;
import com.inet.lib.util.DebugUtils;
import com.inet.logging.LogManager;
import com.inet.plugin.help.HelpProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This Container allow the configuration of a {@link HelpProvider}
 */
public class HelpProviderContainer
{

    private final List<HelpProvider> helpProviders;

    private final Set<String> pluginIds;

    protected HelpProviderContainer( Set<String> plugins, List<HelpProvider> helpContainer )
    {
        this.pluginIds = plugins;
        // A null list is replaced by a new one. Otherwise the caller's list is used directly, so
        // every add here is visible to the caller.
        this.helpProviders = helpContainer == null ? new ArrayList<>() : helpContainer;
    }

    /**
     * Register a help provider for help contents.
     * 
     * @param help which manage the help contents
     * @param requiredPlugins only if all plugin ids are registered then the provider is registered
     */
    public void add( HelpProvider help, String... requiredPlugins )
    {
        // Every required id must be present; if one is missing, the provider is dropped without
        // notice. With no ids given, the provider is always added.
        for( String pluginId : requiredPlugins )
        {
            if( !this.pluginIds.contains( pluginId ) )
            {
                return;
            }
        }
        // The equal-priority check only runs in debug mode, and it only logs. The provider is
        // added anyway.
        if( DebugUtils.DEBUG )
        {
            for( HelpProvider provider : helpProviders )
            {
                if( provider.getPriority() == help.getPriority() )
                {
                    LogManager.getLogger( "Help" ).error( "WARNING HelpProviderContainer identical help priority "
                        + provider.getHelpPackage() + " vs " + help.getHelpPackage() + " for priority "
                        + help.getPriority() );
                }
            }
        }
        helpProviders.add( help );
    }

    /**
     * Register a help key for an error code.
     * 
     * @param errorCode the error code of the error
     * @param helpKey is the key which is defined within the helpProvider
     */
    public void addErrorCodeMapping( int errorCode, @Nonnull String helpKey )
    {
        // The mapping is registered globally with the extension manager, not in this container. It
        // stays registered even if the container is discarded.
        DynamicExtensionManager.getInstance().register( ErrorHelpExtension.class,
                                                        new ErrorHelpExtension( errorCode, helpKey ) );
    }

    /**
     * Register a help key for an error code.
     * 
     * @param errorCode the error code of the error
     * @param helpKey is the key which is defined within the helpProvider
     */
    public void addErrorCodeMapping( @Nonnull ErrorCode errorCode, @Nonnull String helpKey )
    {
        DynamicExtensionManager.getInstance().register( ErrorHelpExtension.class,
                                                        new ErrorHelpExtension( errorCode, helpKey ) );
    }

    List<HelpProvider> getList()
    {
        // This returns the container's own list, not a copy.
        return helpProviders;
    }
}
