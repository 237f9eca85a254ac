package com.inet.search.command;

import com.inet.search.command.SearchCondition.SearchTermOperator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A search: a list of expressions that must all match. Without expressions it finds every indexed entry.
 */
public class SearchCommand
{
    @Nonnull
    private final AndSearchExpression expression = new AndSearchExpression();

    /**
     * Create a command that finds every indexed entry, until expressions are added.
     */
    public SearchCommand()
    {
    }

    /**
     * Create a command with one condition.
     *
     * @param tag the tag name
     * @param operator the operator
     * @param value the value
     */
    public SearchCommand( @Nonnull String tag, @Nonnull SearchTermOperator operator, @Nullable Object value )
    {
        expression.add( new SearchCondition( tag, operator, value ) );
    }

    /**
     * @return the expressions of this command; changes to the list change the command
     */
    public @Nonnull AndSearchExpression getSearchExpression()
    {
        return expression;
    }
}
