package com.inet.search.index;

import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchExpression;

import javax.annotation.Nonnull;

/**
 * Move phrases to the end of an search operation.
 */
class SearchExpressionOrderer
{

    /**
     * Move phrases of a AND to the end of the operation.
     *
     * @param expression the expression to order
     * @return the same expression if no modification was done, a clone with ordered expressions in all other cases.
     */
    @Nonnull
    static AndSearchExpression movePhrasesToEnd( @Nonnull AndSearchExpression expression )
    {
        // The loop walks backward while p marks the start of the phrases already moved to the end.
        // Example: [P1, A, P2] becomes [A, P1, P2]; both groups keep their relative order.
        boolean copy = false;
        int p = expression.size();
        for( int i = p - 1; i >= 0; i-- )
        {
            SearchExpression next = expression.get( i );
            if( next.getType() == SearchExpression.Type.Phrase )
            {
                if( i < --p )
                {
                    if( !copy )
                    {
                        copy = true;
                        // The clone is made on the first move only, so the input is never modified
                        // and is returned unchanged when nothing moves.
                        expression = (AndSearchExpression)expression.clone();
                    }
                    expression.remove( i );
                    expression.add( p, next );
                }
            }
        }
        return expression;
    }

}
