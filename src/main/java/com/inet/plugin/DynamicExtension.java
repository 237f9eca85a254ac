package com.inet.plugin;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class provides access to the list of registered extensions/strategies configured at setup time and dynamic
 * registered strategies.
 *
 * @param <T> strategy or extension class
 */
public class DynamicExtension<T> implements DynamicExtensionListener<T>
{
    @Nonnull
    private volatile List<T> values;

    private Class<T> type;

    /**
     * @param interfaceClass of the type
     */
    @SuppressWarnings("unchecked")
    public DynamicExtension( @Nonnull Class<T> interfaceClass )
    {
        this.type = interfaceClass;
        // The constructor registers this object, so the manager holds a reference to it from then
        // on. It is notified before get() is ever called.
        DynamicExtensionManager.getInstance().registerListener( interfaceClass, this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void valuesChanged( @Nonnull List<T> values )
    {
        this.values = values;
    }

    /**
     * @return the registered instaces.
     */
    public @Nonnull List<T> get()
    {
        // Until a change notification arrives, the first get() fetches the list and caches it. A
        // later notification replaces the cached list.
        List<T> values = this.values;
        if( values == null )
        {
            this.values = values = DynamicExtensionManager.getInstance().get( type );
        }
        return values;
    }
}
