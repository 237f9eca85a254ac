package com.inet.plugin.fs;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A {@link ResourceFile} in the file system.
 */
public class FileResourceFile implements ResourceFile
{
    private final File file;

    /**
     * Create a resource for a file.
     * 
     * @param file the file
     */
    public FileResourceFile( @Nonnull File file )
    {
        this.file = Objects.requireNonNull( file );
    }

    /**
     * Create a resource for a path.
     * 
     * @param path the path
     * @throws NullPointerException if the path is null
     */
    public FileResourceFile( @Nonnull String path )
    {
        this( new File( path ) );
    }

    /**
     * Returns the file.
     * 
     * @return the file
     */
    public @Nonnull File getFile()
    {
        return file;
    }

    /**
     * Returns the absolute path.
     * 
     * @return the path
     */
    public @Nonnull String getAbsolutePath()
    {
        return file.getAbsolutePath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull ResourceFile createChild( @Nonnull String name )
    {
        return new FileResourceFile( new File( file, name ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        return file.exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull URL getURL() throws MalformedURLException
    {
        return file.toURI().toURL();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return file.getPath();
    }
}
