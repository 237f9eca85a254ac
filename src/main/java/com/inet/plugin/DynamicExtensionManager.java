package com.inet.plugin;

import com.inet.logging.LogManager;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class provides access to the list of registered extensions/strategies configured at setup time and dynamic
 * registered strategies. To get single extensions, use the {@link ServerPluginManager#getSingleInstance} or the
 * {@link DynamicExtension} class.
 */
public class DynamicExtensionManager
{

    private static final DynamicExtensionManager INSTANCE = new DynamicExtensionManager();

    /**
     * This is a List of all extensions (a value) for a given type or extension class (a key). A List is required here
     * because this map holds registered strategies which are managed by an instance of DynamicExtensionManager.
     */
    private final ConcurrentHashMap<Class<?>, List<?>> extensionsByType = new ConcurrentHashMap<>();

    /**
     * These lists allow duplicates, so a listener registered twice is notified twice.
     */
    private final ConcurrentHashMap<Class<?>, CopyOnWriteArrayList<DynamicExtensionListener>> listenersByType =
        new ConcurrentHashMap<>();

    /**
     * Returns a globally usable instance of this object.
     * 
     * @return a DynamicExtensionManager instance (never null).
     */
    public static DynamicExtensionManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Register the instance as implementation of the class interfaceClass.
     * 
     * @param <T> type of the interface
     * @param interfaceClass specifies the implemented interface for instance.
     * @param instance the implementation of the interface
     */
    public <T> void register( Class<T> interfaceClass, T instance )
    {
        if( instance == null )
        {
            return;
        }
        // The lock makes list creation, the duplicate-name check and the add atomic against other
        // register and unregister calls.
        synchronized( extensionsByType )
        {
            List<T> values = (List<T>)extensionsByType.get( interfaceClass );
            if( values == null )
            {
                values = new CopyOnWriteArrayList<>();
                extensionsByType.put( interfaceClass, values );
            }
            // check for dupplicate names
            if( NamedExtension.class.isAssignableFrom( interfaceClass ) )
            {
                // A type that extends NamedExtension guarantees that the instance implements it. A
                // null name throws a NullPointerException on equals below.
                final String name = ((NamedExtension)instance).getExtensionName();
                List<T> staticExtensions = ServerPluginManager.getInstance().getStaticNamedExtensions( interfaceClass );
                // Static extensions and already registered ones are checked together. If a name
                // matches, the method throws and the instance is not added.
                staticExtensions.addAll( values );
                if( staticExtensions.stream().filter( o -> name.equals( ((NamedExtension)o).getExtensionName() ) ).findFirst().isPresent() )
                {
                    throw new IllegalArgumentException( "Cannot register duplicate name '" + name
                        + "' for extension type " + interfaceClass );
                }
            }
            values.add( instance );
        }
        // Logging and notification run outside the lock, so listeners may call back into this
        // manager.
        String interfaceName = interfaceClass.getName();
        String impl = instance.getClass().getName();
        LogManager.getConfigLogger().debug( "  - register " + interfaceName + ": " + impl );
        notifyListeners( interfaceClass );
    }

    /**
     * Remove the instance as implementation of the class interfaceClass.
     * 
     * @param <T> type of the interface
     * @param interfaceClass defines the implemented interface for instance.
     * @param instance the implementation of the interface to remove.
     */
    public <T> void unregister( Class<T> interfaceClass, T instance )
    {
        if( instance == null )
        {
            return;
        }
        boolean ok = false;
        synchronized( extensionsByType )
        {
            List<T> values = (List<T>)extensionsByType.get( interfaceClass );
            if( values != null )
            {
                // The remove uses equals and removes only the first matching entry.
                ok = values.remove( instance );
            }
        }
        String interfaceName = interfaceClass.getName();
        String impl = instance.getClass().getName();
        LogManager.getConfigLogger().debug( "  - remove " + interfaceName + ": " + impl + (ok ? "" : " failed") );
        // Listeners hear only about removals that actually happened.
        if( ok )
        {
            notifyListeners( interfaceClass );
        }
    }

    /**
     * Get all elements which are implemented for a given extension point interface.
     * 
     * @param <T> type of the interface
     * @param interfaceClass type of the interface
     * @return a list of elements of the given type, never null.
     */
    public <T> @Nonnull List<@Nonnull T> get( @Nonnull Class<@Nonnull ? super T> interfaceClass )
    {
        // Static extensions come first in the result and dynamically registered ones after them.
        List<T> values = ServerPluginManager.getInstance().<T> getStaticExtensions( interfaceClass );
        List<T> dynValues = (List<T>)extensionsByType.get( interfaceClass );
        if( dynValues != null )
        {
            values.addAll( dynValues );
        }
        if( LogManager.getConfigLogger().isDebug() )
        {
            LogManager.getConfigLogger().debug( "get dynamic extensions for: " + interfaceClass.getName() + " ("
                + values.size() + ")" );
        }
        return values;
    }

    /**
     * Get the implementation of the interface type with a specific name.
     * 
     * @param <T> type of the interface
     * @param interfaceClass specifies the interface class.
     * @param instanceKey the name to search for, null if the first will be used.
     * @param useDefault if requested name isn't found, take the first one.
     * @return the implementation, never null.
     * @throws IllegalStateException returned if no one could be found.
     */
    public <T extends NamedExtension> @Nonnull T getSingleInstanceByName( @Nonnull Class<T> interfaceClass,
                                                                          @Nullable String instanceKey,
                                                                          boolean useDefault )
        throws IllegalStateException
    {
        return ServerPluginManager.<T> selectInstanceByName( get( interfaceClass ), interfaceClass, instanceKey,
                                          useDefault );
    }

    /**
     * Add callback for the values defined for the given type. If the value is changed the listener will be informed
     * about it.
     * 
     * @param <T> type of the interface
     * @param interfaceClass type of the extension
     * @param listener to be informed.
     */
    public <T> void registerListener( @Nonnull Class<T> interfaceClass, @Nonnull DynamicExtensionListener<T> listener )
    {
        CopyOnWriteArrayList<DynamicExtensionListener> list = listenersByType.computeIfAbsent( interfaceClass, k -> new CopyOnWriteArrayList<>() );
        list.add( listener );
    }

    /**
     * Remove callback for the values defined for the given type.
     *
     * @param <T> type of the interface
     * @param interfaceClass type of the extension
     * @param listener to be informed.
     */
    public <T> void unregisterListener( @Nonnull Class<T> interfaceClass, @Nonnull DynamicExtensionListener listener )
    {
        List<DynamicExtensionListener> list = listenersByType.get( interfaceClass );
        if( list != null )
        {
            list.remove( listener );
        }
    }

    /**
     * Inform all listeners that the content cold be changed.
     */
    void refreshAllListeners()
    {
        for( Class c : listenersByType.keySet() )
        {
            notifyListeners( c );
        }
    }

    private <T> void notifyListeners( @Nonnull Class<T> c )
    {
        // Changes are pushed only while the plugin manager is in state INIT. In any other state,
        // listeners keep whatever list they had.
        if( ServerPluginManager.getInstance().getState() == ServerPluginManager.ServerPluginManagerState.INIT )
        {
            List<DynamicExtensionListener> list = listenersByType.get( c );
            if( list != null && !list.isEmpty() )
            {
                // A single list is built and shared by all listeners. An exception from one
                // listener is logged and does not stop the rest.
                List<T> newValues = get( c );
                for( DynamicExtensionListener<T> l : list )
                {
                    try
                    {
                        l.valuesChanged( newValues );
                    }
                    catch( Throwable e )
                    {
                        LogManager.getConfigLogger().error( e );
                    }
                }
            }
        }
    }

    /**
     * @param clazz specifies the interface class.
     * @param <T> type of the searched interface
     * @return the dynamic registered elements of the given type or null.
     */
    <T> @Nullable List<T> getRegistered( @Nonnull Class<? super T> clazz )
    {
        // This returns the manager's own list, not a copy. It is null if nothing was ever
        // registered for the type.
        return (List<T>)extensionsByType.get( clazz );
    }

    /**
     * @param interfaceClass specifies the interface class
     * @param <T> type of the searched interface
     * @return a list of elements of the given type, never null.
     */
    public <T> @Nonnull List<T> getStaticRegistered( @Nonnull Class<? super T> interfaceClass )
    {
        return ServerPluginManager.getInstance().getStaticExtensions( interfaceClass );
    }
}
