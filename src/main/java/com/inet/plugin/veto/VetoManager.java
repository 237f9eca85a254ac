package com.inet.plugin.veto;

import com.inet.plugin.ServerPluginManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Asks the registered {@link VetoPower}s whether the service may be used.
 */
public class VetoManager
{
    private static final VetoManager INSTANCE = new VetoManager();

    /**
     * Returns the manager.
     * 
     * @return the manager
     */
    public static @Nonnull VetoManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns the current veto.
     * 
     * @return the veto of the first power that vetoes, or null if none does
     */
    public @Nullable VetoStatus getCurrentVeto()
    {
        for( VetoPower power : ServerPluginManager.getInstance().get( VetoPower.class ) )
        {
            VetoStatus status = power.getVetoStatus();
            if( status != null )
            {
                return status;
            }
        }
        return null;
    }
}
