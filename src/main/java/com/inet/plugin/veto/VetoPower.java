package com.inet.plugin.veto;

import javax.annotation.Nullable;

/**
 * An extension that can veto the use of the service, e.g. while a search index is rebuilt. Registered with the
 * plugin manager under this interface.
 */
public interface VetoPower
{
    /**
     * Returns the current veto of this power.
     * 
     * @return the veto, or null if the service may be used
     */
    @Nullable
    VetoStatus getVetoStatus();
}
