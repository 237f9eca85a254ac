package com.inet.search.command;

import com.inet.search.index.IndexSearchEngine;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * A list of alternatives of which one must match, typed as "a or b", "a | b" or "a || b".
 */
public class OrSearchExpression extends ArrayList<SearchExpression> implements SearchExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Type getType()
    {
        return Type.Or;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void toPhrase( @Nonnull StringBuilder result, @Nonnull IndexSearchEngine<?> engine, boolean generic )
    {
        for( int i = 0; i < size(); i++ )
        {
            if( i > 0 )
            {
                result.append( " or " );
            }
            get( i ).toPhrase( result, engine, generic );
        }
    }
}
