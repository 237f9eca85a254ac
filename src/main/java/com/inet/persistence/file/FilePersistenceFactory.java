package com.inet.persistence.file;

import com.inet.classloader.BaseLocator;
import com.inet.config.ConfigurationManager;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Creates the {@link FilePersistence}. Its root is the absolute folder <code>persistence/&lt;configuration&gt;</code>
 * under the base directory, so each configuration has its own data.
 */
public class FilePersistenceFactory
{
    @Nonnull
    private final File root;

    private FilePersistenceFactory( @Nonnull File root )
    {
        this.root = root;
    }

    /**
     * Create the factory for the current configuration or for a recovery configuration.
     *
     * @param recoveryConfig the name of the recovery configuration, or null for the default configuration
     * @return the factory
     */
    @Nonnull
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "No user input is used" )
    public static FilePersistenceFactory createFilePersistenceFactory( @Nullable String recoveryConfig )
    {
        String config = recoveryConfig != null ? recoveryConfig : ConfigurationManager.NAME_DEFAULT;
        File base = new File( BaseLocator.getBaseDirectory().toString(), "persistence" );
        // absolute and normalized: FilePersistenceEntry.search cuts the length of the root from absolute paths
        return new FilePersistenceFactory( new File( base, config ).toPath().toAbsolutePath().normalize().toFile() );
    }

    /**
     * Create the persistence.
     *
     * @return the persistence
     */
    @Nonnull
    public FilePersistence createInstance()
    {
        return new FilePersistence( root );
    }
}
