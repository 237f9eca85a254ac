package com.inet.persistence;

import com.inet.config.ConfigurationManager;
import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.lib.io.URLProtocolManager;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.file.FilePersistence;
import com.inet.persistence.file.FilePersistenceFactory;
import com.inet.persistence.spi.PersistenceFactory;
import com.inet.persistence.spi.PersistencePreferences;
import com.inet.persistence.spi.PersistenceURI;
import com.inet.persistence.spi.PersistenceURLStreamHandler;
import com.inet.persistence.spi.SynchronizedPreferences;
import com.inet.thread.ServerLock;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.ForkJoinPool;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Interface to handle storage persistence.
 */
public interface Persistence
{
    /**
     * Get the singleton instance of Persistence.
     *
     * @return the instance
     */
    public static Persistence getInstance()
    {
        // Created lazily on first use; see Singleton.
        return Singleton.getInstance();
    }

    /**
     * Get the recovery enabled instance of persistence.
     * @return instance
     */

    public static Persistence getRecoveryEnabledInstance()
    {
        // Without a recovery configuration this is the same object that getInstance returns.
        return Singleton.getRecoveryEnabledInstance();
    }

    /**
     * Reset the persistence singleton instances. This is only allowed while the maintenance mode is in progress.
     */
    public static void reset()
    {
        // Uses the same monitor as instance creation, so a reset cannot interleave with a
        // creation. The next getInstance builds a new instance; callers holding the old reference
        // keep it.
        synchronized( Singleton.class )
        {
            if( MaintenanceMode.getState() != MaintenanceMode.IN_PROGRESS )
            {
                throw new IllegalStateException( "Reset outside the maintenance mode." );
            }
            Singleton.instance = null;
            Singleton.recoveryInstance = null;
        }
    }

    /**
     * Get the instance UID of this persistence.
     *
     * @return the uid or null
     */
    public default @Nullable String getUID()
    {
        return null;
    }

    /**
     * Get a PersistenceRessource from an url. The method should return a
     * pseudo ressource also if the ressource does not exist.
     *
     * @param url the url
     * @return the ressource
     * @throws NullPointerException if url is null
     * @throws IllegalArgumentException on wrong protocol
     */
    public @Nonnull PersistenceEntry resolve( @Nonnull String url )
            throws NullPointerException, IllegalArgumentException;

    /**
     * Determine if the default persistence is a file storage or a cluster storage.
     *
     * @return true if the persistence is a file storage
     */
    public static boolean isFilePersistence()
    {
        return PersistenceURI.isFilePersistence();
    }

    /**
     * get a preferences like {@link Preferences#userRoot()} or {@link Preferences#systemRoot()}, depending on the
     * configuration a Preferences based on the file system or a Preferences that will store the values into the
     * persistence
     *
     * @param forUser true for user specific values
     * @return the preferences
     */
    public static @Nonnull Preferences getPreferences( boolean forUser )
    {
        if( isFilePersistence() )
        {
            // Each call returns a new wrapper. File storage keeps the JVM preferences, and any
            // other storage keeps the values in the persistence itself.
            return new SynchronizedPreferences( forUser ? Preferences.userRoot() : Preferences.systemRoot() );
        }
        else
        {
            return new PersistencePreferences( getInstance(), forUser );
        }
    }

    /**
     * Get a writer to add event logs into the persistence.
     *
     * @param id the id of the event persistence
     * @return the writer
     */
    public @Nonnull EventLogPersistence getEventLogPersistence( String id );

    /**
     * Register to listen for messages send to all nodes in the cluster.
     *
     * @param <T> the event type
     * @param listener the listener
     */
    public <T> void registerListener( @Nonnull PersistenceListener<T> listener );

    /**
     * Send an event to all cluster nodes.
     *
     * @param <T> the event type
     * @param event the event to send
     */
    public <T> void sendEvent( @Nonnull T event );

    /**
     * Access the current node count in the cluster.
     *
     * @return count of available cluster nodes.
     */
    public int getNodeCount();

    /**
     * Register to listen for node count changes.
     *
     * @param listener the listener
     */
    public void registerNodeListener( @Nonnull PersistenceListener<Boolean> listener );

    /**
     * Get the search persistence.
     *
     * @param <ID> the id type
     * @param name the persistence name
     * @return the persistence
     */
    public <ID> SearchIndexPersistence<ID> getSearchIndexPersistence( @Nonnull String name );

    /**
     * Try to acquire a lock without waiting.
     *
     * @param uniqueName the unique name of the lock, e.g. a GUID
     * @return the lock object or null if the lock was not acquired
     */
    public @Nullable ServerLock tryLock( @Nonnull String uniqueName );

    /**
     * Try to acquire a lock without waiting.
     *
     * @param uniqueName the unique name of the lock, e.g. a GUID
     * @return the lock object or null if the lock was not acquired
     */
    public default @Nullable ServerLock tryLock( @Nonnull GUID uniqueName )
    {
        return tryLock( uniqueName.toString() );
    }

    /**
     * Try to acquire a lock without waiting.
     *
     * @param key the key of the lock, e.g. a class
     * @return the lock object or null if the lock was not acquired
     */
    public default @Nullable ServerLock tryLock( @Nonnull Class<?> key )
    {
        // The lock name is the class's binary name, so it is the same lock as tryLock with that
        // string.
        return tryLock( key.getName() );
    }

    /**
     * Try to acquire a read lock without waiting.
     *
     * @param uniqueName the unique name of the lock, e.g. a GUID
     * @return the lock object or null if the lock was not acquired
     */
    public @Nullable ServerLock tryReadLock( @Nonnull String uniqueName );

    /**
     * Try to acquire a write lock without waiting.
     *
     * @param uniqueName the unique name of the lock, e.g. a GUID
     * @return the lock object or null if the lock was not acquired
     */
    public @Nullable ServerLock tryWriteLock( @Nonnull String uniqueName );

    /**
     * Acquire a read lock, waiting at most the given timeout.
     *
     * @param uniqueName the unique name of the lock, e.g. a GUID
     * @param timeout the maximum time to wait for the lock
     * @return the read-lock object, is never null
     */
    public @Nonnull ServerLock getReadLock( @Nonnull String uniqueName, long timeout );

    /**
     * Acquire a write lock, waiting at most the given timeout.
     *
     * @param uniqueName the unique name of the lock, e.g. a GUID
     * @param timeout the maximum time to wait for the lock
     * @return the lock object, is never null
     */
    public @Nonnull ServerLock getWriteLock( @Nonnull String uniqueName, long timeout );

    /**
     * Class initialization registers the "persistence" URL protocol once, before any instance is
     * created.
     */
    public static abstract class Singleton
    {
        static
        {
            URLProtocolManager.register( "persistence", new PersistenceURLStreamHandler() );
        }

        private static volatile Persistence instance;
        private static Persistence recoveryInstance;

        static Persistence getInstance()
        {
            // The field is copied into a local so the value checked is the value returned, even if
            // reset runs concurrently.
            Persistence persistence = instance;
            if( persistence == null )
            {
                synchronized( Singleton.class )
                {
                    if( instance == null )
                    {
                        instance = createInstance2( false );
                    }
                    persistence = instance;
                }
            }
            return persistence;
        }

        static Persistence getRecoveryEnabledInstance()
        {
            Persistence persistence = recoveryInstance;
            if( persistence == null )
            {
                synchronized( Singleton.class )
                {
                    if( recoveryInstance == null )
                    {
                        // If there is no recovery configuration, createInstance2 calls getInstance
                        // while this monitor is held. Java monitors are reentrant, so that call
                        // does not block.
                        recoveryInstance = createInstance2( true );
                    }
                    persistence = recoveryInstance;
                }
            }
            return persistence;
        }

        @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "No user input is used" )
        private static @Nonnull Persistence createInstance2( boolean useRecovery )
        {
            String persistenceConfig = PersistenceURI.getPersistenceURI();
            String recoveryConfig = ConfigurationManager.getRecoveryConfiguration();

            // no need to load twice
            if( useRecovery && recoveryConfig == null )
            {
                // Recovery without a recovery configuration is the normal instance itself.
                return getInstance();
            }
            if( !useRecovery && recoveryConfig != null )
            {
                // When a recovery configuration exists, the normal instance is always file based
                // and ignores the persistence URI.
                persistenceConfig = null;
            }
            try
            {
                // A null or empty config means file storage; the recovery config is passed only
                // for the recovery instance.
                if( StringFunctions.isEmpty( persistenceConfig ) )
                {
                    FilePersistence persistence =
                            FilePersistenceFactory
                                    .createFilePersistenceFactory( useRecovery ? recoveryConfig : null )
                                    .createInstance();
                    logStartupInfo( "Persistence: " + persistence.getPersistenceFolder() );
                    return persistence;
                }

                // find all persistence factories
                ClassLoader currentLoader = Singleton.class.getClassLoader();
                // getClassLoader returns null for the bootstrap loader.
                if( currentLoader == null )
                {
                    currentLoader = ClassLoader.getSystemClassLoader();
                }
                List<URL> persistenceLibs = new ArrayList<>();
                // Only top-level files ending in ".jar", in any case, are added. A missing
                // directory gives null here and adds no libraries.
                File[] files = new File( PersistenceURI.getPersistenceLibDir() ).listFiles();
                if( files != null )
                {
                    for( File file : files )
                    {
                        if( file.getName().toLowerCase().endsWith( ".jar" ) )
                        {
                            try
                            {
                                persistenceLibs.add( file.toURI().toURL() );
                            }
                            catch( MalformedURLException ignore )
                            {
                            }
                        }
                    }
                }
                // The current loader is the parent, so factories already on the classpath are
                // found too.
                URLClassLoader loader =
                        new URLClassLoader( persistenceLibs.toArray( new URL[persistenceLibs.size()] ), currentLoader );
                ServiceLoader<PersistenceFactory> factories =
                        ServiceLoader.load( PersistenceFactory.class, loader );
                List<String> found = new ArrayList<>();

                Persistence persistence = null;
                Throwable cause = null;
                // The first factory that returns non-null wins. Factories that throw or return
                // null are skipped, and only the last throwable is kept as the cause.
                Iterator<PersistenceFactory> iterator = factories.iterator();
                do
                {
                    try
                    {
                        if( !iterator.hasNext() )
                        {
                            break;
                        }
                        PersistenceFactory factory = iterator.next();
                        found.add( factory.getClass().getName() );
                        persistence = factory.createPersistence( persistenceConfig );
                    }
                    catch( Throwable t )
                    {
                        cause = t;
                        t.printStackTrace( System.err );
                    }
                }
                while( persistence == null );

                if( persistence == null )
                {
                    Error perssitenceError = new Error(
                            "No Persistence loaded for config: " + persistenceConfig + "\n\tsearch in libraries: "
                            + persistenceLibs + "\n\tfound factories: " + found );
                    if( cause != null )
                    {
                        perssitenceError.addSuppressed( cause );
                    }
                    throw perssitenceError;
                }
                logStartupInfo( "Persistence: " + persistenceConfig );
                return persistence;
            }
            catch( Throwable ex )
            {
                ex.printStackTrace( System.err );
                ErrorCode.throwAny( ex );
                return null; // not reachable
            }
        }

        /**
         * Log the startup info asynchronously into the persistence logger and the configuration logger
         * @param message to log
         */
        private static void logStartupInfo( Object message )
        {
            // Runs on the common pool so startup is not blocked. The configuration is loaded
            // first, then the message goes to two loggers after a 10 ms pause.
            ForkJoinPool.commonPool().execute( () -> {
                // make sure the current configuration is loaded before logging
                ConfigurationManager.getInstance().getCurrent();
                try
                {
                    Thread.sleep( 10 );
                }
                catch( Exception ignore )
                {
                }
                LogManager.getLogger( "Persistence" ).info( message );
                LogManager.getConfigLogger().info( message );
            } );
        }
    }

}
