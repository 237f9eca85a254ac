package com.inet.plugin.fs;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;

/**
 * A file or folder of the installation, in the file system or in a web application. {@link #toString()} gives its
 * path.
 */
public interface ResourceFile
{
    /**
     * Returns the child with the name, whether it exists or not.
     * 
     * @param name the name of the child
     * @return the child
     */
    @Nonnull
    ResourceFile createChild( @Nonnull String name );

    /**
     * Whether the file or folder exists.
     * 
     * @return true if it exists
     */
    boolean exists();

    /**
     * Returns the URL of the file or folder.
     * 
     * @return the URL
     * @throws MalformedURLException if no URL can be given
     */
    @Nonnull
    URL getURL() throws MalformedURLException;
}
