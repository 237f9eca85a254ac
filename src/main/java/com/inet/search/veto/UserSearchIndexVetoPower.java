package com.inet.search.veto;

import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoStatus;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Vetoes the use of the service while the search index of a {@link SearchIndexVeto} is being rebuilt. The engines
 * that use the veto are created lazily, so the first question runs the given initializer, which creates them and with
 * it starts a rebuild that is due.
 */
public class UserSearchIndexVetoPower implements VetoPower
{
    @Nonnull
    private final SearchIndexVeto veto;

    /**
     * Set to null once it has run.
     */
    @Nullable
    private Runnable initializer;

    /**
     * Create the veto power.
     *
     * @param veto the veto of the index
     * @param initializer creates the engines that use the veto; runs once, at the first question
     */
    public UserSearchIndexVetoPower( @Nonnull SearchIndexVeto veto, @Nonnull Runnable initializer )
    {
        this.veto = veto;
        this.initializer = initializer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable VetoStatus getVetoStatus()
    {
        Runnable init;
        synchronized( this )
        {
            init = initializer;
            initializer = null;
        }
        if( init != null )
        {
            init.run();
        }
        return veto.isActive() ? new VetoStatus( "The " + veto.getName() + " is being rebuilt." ) : null;
    }
}
