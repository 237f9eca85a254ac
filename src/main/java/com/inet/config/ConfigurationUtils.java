package com.inet.config;

import javax.annotation.Nonnull;

/**
 * Helpers for configurations.
 */
public class ConfigurationUtils
{
    /**
     * Returns the scope in which the configuration with the name is stored. All configurations are stored under
     * the base directory, which is the system scope.
     * 
     * @param name the name of the configuration
     * @return the scope, for {@link ConfigurationManager#getScopeName(int)}
     */
    public static int getDefaultConfigScope( @Nonnull String name )
    {
        return ConfigurationManager.SCOPE_SYSTEM;
    }
}
