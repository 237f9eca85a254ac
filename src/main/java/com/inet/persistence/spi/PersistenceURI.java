package com.inet.persistence.spi;

import com.inet.classloader.BaseLocator;
import com.inet.lib.util.StringFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Resolve the URI of the persistence provider.
 */
@SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
public class PersistenceURI
{
    /**
     * Resolved once at class initialization; first non-null wins: system property, then
     * environment variable, then the property of the same name in persistence.properties in the
     * plugin directory. Later changes are not seen.
     */
    private static String persistenceUri = AccessController.doPrivileged( (PrivilegedAction<String>)() -> {
        String uri = System.getProperty( "inet_persistence" );
        if( uri == null )
        {
            uri = System.getenv( "inet_persistence" );
            if( uri == null )
            {
                File pLibDir = new File( getPersistenceLibDir() );
                File configFile = new File( pLibDir, "persistence.properties" );
                if( configFile.exists() )
                {
                    Properties properties = new Properties();
                    try(InputStream is = new FileInputStream( configFile))
                    {
                        properties.load( is );
                        uri = properties.getProperty( "inet_persistence" );
                    }
                    catch( Throwable e )
                    {
                    }
                }
            }
        }
        return uri;
    } );

    /**
     * Also fixed at class initialization, derived from the URI above.
     */
    private static boolean filePersistence = StringFunctions.isEmpty( persistenceUri );

    /**
     * Return the directory of the persistence plugins.
     *
     * @return the persistence directory.
     */
    public static @Nonnull String getPersistenceLibDir()
    {
        // Relative to the base directory.
        return BaseLocator.getBaseDirectoryWithoutInitConfig() + "/plugins/persistence";
    }

    /**
     * @return the URI as String. Returns null if no persistence should be used. In this case the file based
     * persistence is used.
     */
    public static String getPersistenceURI()
    {
        return persistenceUri;
    }

    /**
     * @return true if the file based persistence should be used.
     */
    public static boolean isFilePersistence()
    {
        return filePersistence;
    }
}
