package com.inet.search.index;

import com.inet.search.command.SearchCommand;

import javax.annotation.Nullable;

/**
 * A listener of a search result list.
 */
public abstract class SearchResultListener<ID>
{

    private final SearchCommand command;

    private IndexSearchEngine<ID> engine;

    private boolean changed;

    /**
     * Create a listener with initial notification.
     *
     * @param command the search command
     */
    public SearchResultListener( SearchCommand command )
    {
        this( command, true );
    }

    /**
     * Create a listener.
     *
     * @param command the search command
     * @param initial true to notify initial about changes
     */
    public SearchResultListener( SearchCommand command, boolean initial )
    {
        this.command = command;
        // With initial true, the first check() calls onPossibleChange even if nothing was marked.
        this.changed = initial;
    }

    /**
     * Create the listener for search results of all entries.
     */
    public SearchResultListener()
    {
        this( new SearchCommand() );
    }

    /**
     * Register the listener.
     *
     * @param engine the master, or null for deregister
     */
    void register( @Nullable IndexSearchEngine<ID> engine )
    {
        // Registering twice with an engine throws, but passing null to deregister is always
        // allowed.
        if( this.engine != null && engine != null )
        {
            throw new IllegalStateException( "SearchResultListener already registered" );
        }
        this.engine = engine;
    }

    /**
     * @return the related search engine
     */
    protected IndexSearchEngine<ID> getSearchEngine()
    {
        return engine;
    }

    /**
     * Get the command that should be used for search.
     *
     * @return the search command
     */
    protected SearchCommand getCommand()
    {
        return command;
    }

    /**
     * Mark this result as possible changed. This will trigger an change at the next check.
     */
    public void markPossibleChanged()
    {
        changed = true;
    }

    /**
     * Check if a change happened and fill the result table if necessary.
     */
    public void check()
    {
        if( changed )
        {
            // The flag is cleared before the callback, so a markPossibleChanged during
            // onPossibleChange triggers again at the next check.
            changed = false;
            onPossibleChange();
        }
    }

    /**
     * Called if children or filter property may changed.
     */
    protected void onPossibleChange()
    {
        // to be implemented
    }

    /**
     * Called before reindex for global cleanup code.
     */
    protected void onBeforeReindex()
    {
        // implementation is optional
    }

    /**
     * Called after reindex for global cleanup code. This method calls also {@link #onPossibleChange()} by default.
     */
    protected void onAfterReindex()
    {
        onPossibleChange();
    }
}
