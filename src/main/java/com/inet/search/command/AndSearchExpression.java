/*
 * Holds sub-expressions that must all match and writes them as text by joining each one's phrase
 * with a single blank, where OrSearchExpression joins with " or ".
 */
package com.inet.search.command;

import com.inet.search.index.IndexSearchEngine;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * A list of expressions that must all match.
 */
public class AndSearchExpression extends ArrayList<SearchExpression> implements SearchExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Type getType()
    {
        return Type.And;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void toPhrase( @Nonnull StringBuilder result, @Nonnull IndexSearchEngine<?> engine, boolean generic )
    {
        for( int i = 0; i < size(); i++ )
        {
            // Blanks go only between items, so an empty list appends nothing and two items give "a
            // b".
            if( i > 0 )
            {
                result.append( ' ' );
            }
            get( i ).toPhrase( result, engine, generic );
        }
    }
}
