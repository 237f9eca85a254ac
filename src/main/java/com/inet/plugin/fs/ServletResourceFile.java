package com.inet.plugin.fs;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;

/**
 * A {@link ResourceFile} in the folder of a web application, addressed by its path in the servlet context.
 */
public class ServletResourceFile implements ResourceFile
{
    private final ServletContext context;

    private final String path;

    /**
     * Create a resource for a path of the web application.
     * 
     * @param context the servlet context
     * @param path the path, starting with "/"
     */
    public ServletResourceFile( @Nonnull ServletContext context, @Nonnull String path )
    {
        this.context = context;
        this.path = path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull ResourceFile createChild( @Nonnull String name )
    {
        return new ServletResourceFile( context, path.endsWith( "/" ) ? path + name : path + '/' + name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        String real = context.getRealPath( path );
        if( real != null )
        {
            return new File( real ).exists();
        }
        try
        {
            return context.getResource( path ) != null;
        }
        catch( MalformedURLException ex )
        {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull URL getURL() throws MalformedURLException
    {
        String real = context.getRealPath( path );
        if( real != null )
        {
            return new File( real ).toURI().toURL();
        }
        URL url = context.getResource( path );
        if( url == null )
        {
            throw new MalformedURLException( "No resource " + path + " in the web application" );
        }
        return url;
    }

    /**
     * Returns the path in the file system if the web application is unpacked, else the path in the servlet context.
     * 
     * @return the path
     */
    @Override
    public String toString()
    {
        String real = context.getRealPath( path );
        return real != null ? real : path;
    }
}
