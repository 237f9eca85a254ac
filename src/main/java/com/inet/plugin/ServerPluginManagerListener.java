package com.inet.plugin;

import javax.annotation.Nonnull;

/**
 * An extension that is told about the plugins that the {@link ServerPluginManager} starts.
 */
public interface ServerPluginManagerListener
{
    /**
     * Called after a plugin has been initialized.
     * 
     * @param event names the plugin
     */
    void pluginInitialized( @Nonnull PluginEvent event );
}
