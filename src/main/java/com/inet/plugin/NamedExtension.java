package com.inet.plugin;

import javax.annotation.Nonnull;

/**
 * Each extension can implement this interface to provide a nice name
 *
 */
public interface NamedExtension
{

    /**
     * get the extension name
     * 
     * @return never null
     */
    @Nonnull
    String getExtensionName();
}
