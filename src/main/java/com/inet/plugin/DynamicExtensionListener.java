package com.inet.plugin;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Listener which is informed about changes of the registered extensions of a type.
 *
 * @param <T> strategy or extension class
 */
public interface DynamicExtensionListener<T>
{
    /**
     * Information about changed values for a specific interface.
     * 
     * @param newValues the value, the list is never null
     */
    public void valuesChanged( @Nonnull List<T> newValues );
}
