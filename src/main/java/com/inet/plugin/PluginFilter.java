package com.inet.plugin;

/**
 * Filter for server plugin descriptions.
 *
 */
public interface PluginFilter
{

    /**
     * Defines if the plugin is accepted
     * 
     * @param descr the plugin description to check
     * @return true if is suitable
     */
    boolean accept( ServerPluginDescription descr );
}
