package com.inet.plugin.help;

import javax.annotation.Nonnull;

/**
 * Provides the help contents of a plugin. Plugins add it in {@code ServerPlugin.registerHelp}.
 */
public interface HelpProvider
{
    /**
     * Returns the priority of the provider; each provider should have its own.
     * 
     * @return the priority
     */
    int getPriority();

    /**
     * Returns the package that holds the help contents.
     * 
     * @return the package name
     */
    @Nonnull
    String getHelpPackage();
}
