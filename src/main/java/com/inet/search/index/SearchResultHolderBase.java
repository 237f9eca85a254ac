package com.inet.search.index;

import com.inet.error.ErrorCode;
import com.inet.search.command.SearchCondition;

import java.util.Collection;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Implementation of the general result of a search. independent of implementation.
 */
public abstract class SearchResultHolderBase<ID, CONTAINER> extends SearchResultHolder<ID>
{

    CONTAINER container;

    CONTAINER pendingContainer;

    CONTAINER frozenContainer;

    boolean completed;

    SearchResultHolderBase()
    {
        // Before the first commit, pending and current container are the same object, so adds go
        // straight into the visible result.
        container = createContainer();
        pendingContainer = container;
        uncommitted = true;
    }

    /**
     * @return instance of the container implementation
     */
    abstract CONTAINER createContainer();

    /**
     * {@link SearchResultHolder#add(Object, boolean, String, String, SearchCondition)}
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    @Override
    boolean addObject( @Nonnull Object resultId, boolean equals, String field, String token, SearchCondition indexSearchCondition )
    {
        if( resultId instanceof ValueCollection )
        {
            // The result is true only if every add reported a new entry; an empty collection gives
            // true.
            boolean changed = true;
            for( Iterator<?> iterator = ((ValueCollection)resultId).iterator(); iterator.hasNext(); )
            {
                Object r = iterator.next();
                changed &= add( (ID)r, equals, field, token, indexSearchCondition );
            }
            return changed;
        }
        return add( (ID)resultId, equals, field, token, indexSearchCondition );
    }

    /**
     * {@link SearchResultHolder#add(Object, boolean, String, String, SearchCondition)}
     */
    @Override
    void addAllIds( @Nonnull Collection<ID> ids )
    {
        for( ID id : ids )
        {
            add( id, false, null, null, null );
        }
    }

    /**
     * Return me a copy wich's container is not set. Be aware: You have to set or call
     * {@link #createContainer()}.
     *
     * @return copy additional the container is not set
     */
    @Nonnull
    SearchResultHolderBase<ID, CONTAINER> copyWithoutContainer()
    {
        try
        {
            // The clone is shallow: container, frozenContainer and the result limit holder are
            // shared with this holder.
            SearchResultHolderBase<ID, CONTAINER> clone = (SearchResultHolderBase<ID, CONTAINER>)clone();
            // Without a pending container, beginEdit gives the copy a fresh one, so its edits do
            // not touch the shared container.
            clone.pendingContainer = null;
            return clone;
        }
        catch( CloneNotSupportedException e )
        {
            // should never happen
            throw (RuntimeException)ErrorCode.throwAny( e );
        }
    }

    /**
     * {@link SearchResultHolder#addAllFrom(SearchResultHolder)}
     */
    @Override
    abstract void addAllFrom( @Nonnull SearchResultHolder<ID> right );

    /**
     * {@link SearchResultHolder#retainAllFrom(SearchResultHolder)}
     */
    @Override
    abstract void retainAllFrom( @Nonnull SearchResultHolder<ID> right );

    /**
     * {@link SearchResultHolder#setCompleted(boolean)}
     */
    @Override
    void setCompleted( boolean c )
    {
        completed = c;
    }

    /**
     * Prepare the edit state
     */
    @Override
    void beginEdit()
    {
        // Keeps an edit that is already open instead of discarding it.
        if( pendingContainer == null )
        {
            pendingContainer = createContainer();
        }
    }

    /**
     * Commit the edit and create a new frozen state.
     */
    @Override
    void commitEdit()
    {
        // Does nothing without a pending edit, so repeated commits are harmless.
        if( pendingContainer != null )
        {
            container = pendingContainer;
            pendingContainer = null;
            uncommitted = false;
        }
    }

    @Override
    abstract boolean isEmpty();

    @Override
    void freeze() throws IllegalStateException
    {
        // A holder can be frozen only once; a second call throws.
        if( frozenContainer != null )
        {
            throw new IllegalStateException();
        }
        // Pending results are committed first, so the frozen state includes them.
        commitEdit();
        frozenContainer = container;
        if( getResultLimit() == 0 )
        {
            // If the result limit is 0 the container is reset to free the memory.
            resetContainer( frozenContainer );
        }
    }

    /**
     * reset the container to free the memory after the result is send
     *
     * @param simpleContainer the container to reset
     */
    abstract void resetContainer( @Nonnull CONTAINER simpleContainer );

    @Nonnull
    @Override
    SearchResultHolder copyHolder()
    {
        return copyWithoutContainer();
    }
}
