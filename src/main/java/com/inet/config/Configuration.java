package com.inet.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A named configuration: the stored text of each key, kept in a properties file. Keys without a stored value give
 * the default of their {@link ConfigKey}.
 */
public class Configuration
{
    private final String name;

    private final File file;

    private final Map<String, String> values = new ConcurrentHashMap<>();

    /**
     * Create the configuration and read the stored values from its file, if it exists.
     * 
     * @param name the name of the configuration
     * @param file the properties file that holds the values
     * @throws UncheckedIOException if the file can not be read
     */
    Configuration( @Nonnull String name, @Nonnull File file )
    {
        this.name = name;
        this.file = file;
        if( file.isFile() )
        {
            Properties props = new Properties();
            try( InputStream in = new FileInputStream( file ) )
            {
                props.load( in );
            }
            catch( IOException ex )
            {
                throw new UncheckedIOException( ex );
            }
            for( String key : props.stringPropertyNames() )
            {
                values.put( key, props.getProperty( key ) );
            }
        }
    }

    /**
     * Returns the value of the key: the stored text, or the default of the key if none is stored.
     * 
     * @param key the key
     * @return the text or null if neither a value nor a default exists
     */
    public @Nullable String get( @Nonnull ConfigKey key )
    {
        String value = values.get( key.getKey() );
        return value != null ? value : key.getDefault();
    }

    /**
     * Set the value of a key and write the configuration to its file.
     * 
     * @param key the name of the key
     * @param value the new text, or null to remove the value so that the default applies again
     * @throws UncheckedIOException if the file can not be written
     */
    public void put( @Nonnull String key, @Nullable String value )
    {
        synchronized( values )
        {
            if( value == null )
            {
                values.remove( key );
            }
            else
            {
                values.put( key, value );
            }
            save();
        }
    }

    /**
     * Gives the stored values for a migration; changes to it are written with {@link #save()}.
     * 
     * @return the live map of the stored values
     */
    @Nonnull
    Map<String, String> getValues()
    {
        return values;
    }

    /**
     * Write all stored values to the file.
     * 
     * @throws UncheckedIOException if the file can not be written
     */
    void save()
    {
        synchronized( values )
        {
            Properties props = new Properties();
            props.putAll( values );
            file.getParentFile().mkdirs();
            try( OutputStream out = new FileOutputStream( file ) )
            {
                props.store( out, "Configuration " + name );
            }
            catch( IOException ex )
            {
                throw new UncheckedIOException( ex );
            }
        }
    }
}
