package com.inet.config;

import com.inet.classloader.BaseLocator;
import com.inet.config.migrator.ConfigurationMigrator;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Gives the configurations. Each one is a properties file "config/&lt;name&gt;.properties" under the base directory.
 * The current configuration is the one named {@link #NAME_DEFAULT}. The system property "inet_recovery" names a
 * recovery configuration and starts the recovery mode; "inet_helpcenter=true" starts the help center mode.
 */
public class ConfigurationManager
{
    /**
     * The name of the default configuration.
     */
    public static final String NAME_DEFAULT = "Default";

    /**
     * The scope of configurations stored under the base directory, which holds all configurations.
     */
    static final int SCOPE_SYSTEM = 1;

    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

    private final Map<String, Configuration> configurations = new ConcurrentHashMap<>();

    private final List<ConfigurationMigrator> migrators = new CopyOnWriteArrayList<>();

    /**
     * Create a manager that reads the configurations from their files on first use.
     */
    ConfigurationManager()
    {
    }

    /**
     * Returns the manager of this process.
     * 
     * @return the manager
     */
    public static @Nonnull ConfigurationManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns the current configuration.
     * 
     * @return the configuration named {@link #NAME_DEFAULT}
     */
    public @Nonnull Configuration getCurrent()
    {
        return getConfiguration( NAME_DEFAULT );
    }

    /**
     * Returns the configuration with the name, read from its file on the first call.
     * 
     * @param name the name
     * @return the configuration
     */
    @Nonnull
    Configuration getConfiguration( @Nonnull String name )
    {
        return configurations.computeIfAbsent( name, n -> {
            File dir = new File( BaseLocator.getBaseDirectoryWithoutInitConfig().toString(), "config" );
            Configuration config = new Configuration( n, new File( dir, n + ".properties" ) );
            for( ConfigurationMigrator migrator : migrators )
            {
                migrate( config, migrator );
            }
            return config;
        } );
    }

    /**
     * Add a migrator that renames outdated keys; it is applied to the configurations read so far and to all read
     * later.
     * 
     * @param migrator the migrator
     */
    public void addConfigurationMigrator( @Nonnull ConfigurationMigrator migrator )
    {
        migrators.add( migrator );
        for( Configuration config : configurations.values() )
        {
            migrate( config, migrator );
        }
    }

    /**
     * Apply a migrator and write the configuration if it changed.
     * 
     * @param config the configuration
     * @param migrator the migrator
     */
    private static void migrate( @Nonnull Configuration config, @Nonnull ConfigurationMigrator migrator )
    {
        synchronized( config.getValues() )
        {
            if( migrator.migrate( config.getValues() ) )
            {
                config.save();
            }
        }
    }

    /**
     * Returns the name of a scope, as used in the default configuration name "scope/name".
     * 
     * @param scope the scope
     * @return the name
     * @throws IllegalArgumentException if the scope is unknown
     */
    public static @Nonnull String getScopeName( int scope )
    {
        if( scope == SCOPE_SYSTEM )
        {
            return "System";
        }
        throw new IllegalArgumentException( "Unknown configuration scope: " + scope );
    }

    /**
     * Returns the name of the recovery configuration.
     * 
     * @return the value of the system property "inet_recovery", or null if the server runs without recovery
     */
    public static @Nullable String getRecoveryConfiguration()
    {
        String name = System.getProperty( "inet_recovery" );
        return name == null || name.trim().isEmpty() ? null : name.trim();
    }

    /**
     * Whether the server runs in recovery mode, that is with a recovery configuration.
     * 
     * @return true in recovery mode
     */
    public static boolean isRecoveryMode()
    {
        return getRecoveryConfiguration() != null;
    }

    /**
     * Whether the server runs only as help center.
     * 
     * @return true if the system property "inet_helpcenter" is "true"
     */
    public static boolean isHelpCenterMode()
    {
        return Boolean.getBoolean( "inet_helpcenter" );
    }
}
