package com.inet.search.veto;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * Marks that a search index is being rebuilt. While it is active, searches can miss entries, so the service should
 * not be used. One veto can be shared by several engines; it is active while any of them rebuilds.
 */
public class SearchIndexVeto
{
    @Nonnull
    private final String name;

    /**
     * The count of rebuilds that are running.
     */
    private final AtomicInteger running = new AtomicInteger();

    /**
     * Create a veto.
     *
     * @param name the name of the index, shown in the veto message
     */
    public SearchIndexVeto( @Nonnull String name )
    {
        this.name = name;
    }

    /**
     * @return the name of the index
     */
    public @Nonnull String getName()
    {
        return name;
    }

    /**
     * A rebuild of the index starts; each call needs a later {@link #endReindex()}.
     */
    public void startReindex()
    {
        running.incrementAndGet();
    }

    /**
     * A rebuild of the index has ended.
     */
    public void endReindex()
    {
        running.decrementAndGet();
    }

    /**
     * @return true while a rebuild runs
     */
    public boolean isActive()
    {
        return running.get() > 0;
    }
}
