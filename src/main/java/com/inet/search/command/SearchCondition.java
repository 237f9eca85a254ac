package com.inet.search.command;

import com.inet.search.index.IndexSearchEngine;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A condition on the values of one tag, or of all free text tags: tag, operator and value.
 */
public class SearchCondition implements SearchExpression
{
    /**
     * The operators of a condition.
     */
    public enum SearchTermOperator
    {
        /** The value is equal. */
        Equals,
        /** The value is not equal. */
        Unequals,
        /** The value starts with the text. */
        StartsWith,
        /** The value contains the text. */
        Contains,
        /** The value is greater. */
        GT,
        /** The value is greater or equal. */
        GE,
        /** The value is less. */
        LT,
        /** The value is less or equal. */
        LE,
        /** The value is within the two bounds of an Object[2], both included. */
        BETWEEN,
        /** The value is outside of the two bounds of an Object[2]. */
        NOT_BETWEEN,
        /** The value is equal to one of the elements of a Collection. */
        IN
    }

    @Nullable
    private final String leftOperand;

    @Nonnull
    private final SearchTermOperator operator;

    @Nullable
    private final Object rightOperand;

    private final boolean fromTextExpression;

    /**
     * Create a condition.
     *
     * @param leftOperand the tag name, or null for all free text tags
     * @param operator the operator
     * @param rightOperand the value: an Object[2] for BETWEEN and NOT_BETWEEN, a Collection for IN
     */
    public SearchCondition( @Nullable String leftOperand, @Nonnull SearchTermOperator operator, @Nullable Object rightOperand )
    {
        this( leftOperand, operator, rightOperand, false );
    }

    /**
     * Create a condition.
     *
     * @param leftOperand the tag name, or null for all free text tags
     * @param operator the operator
     * @param rightOperand the value: an Object[2] for BETWEEN and NOT_BETWEEN, a Collection for IN
     * @param fromTextExpression true if the condition was typed by a user; then a map tag compares its display names
     */
    public SearchCondition( @Nullable String leftOperand, @Nonnull SearchTermOperator operator, @Nullable Object rightOperand,
                            boolean fromTextExpression )
    {
        this.leftOperand = leftOperand;
        this.operator = operator;
        this.rightOperand = rightOperand;
        this.fromTextExpression = fromTextExpression;
    }

    /**
     * Create a copy of a condition with another operator.
     *
     * @param condition the condition to copy
     * @param operator the new operator
     */
    public SearchCondition( @Nonnull SearchCondition condition, @Nonnull SearchTermOperator operator )
    {
        this( condition.leftOperand, operator, condition.rightOperand, condition.fromTextExpression );
    }

    /**
     * @return the tag name, or null for all free text tags
     */
    @Nullable
    public String getLeftOperand()
    {
        return leftOperand;
    }

    /**
     * @return the operator
     */
    @Nonnull
    public SearchTermOperator getOperator()
    {
        return operator;
    }

    /**
     * @return the value: an Object[2] for BETWEEN and NOT_BETWEEN, a Collection for IN
     */
    @Nullable
    public Object getRightOperand()
    {
        return rightOperand;
    }

    /**
     * @return true if the condition was typed by a user
     */
    public boolean isFromTextExpression()
    {
        return fromTextExpression;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Type getType()
    {
        return Type.Condition;
    }

    /**
     * {@inheritDoc}
     *
     * @throws UnsupportedOperationException for BETWEEN, NOT_BETWEEN and IN, which have no text form
     */
    @Override
    public void toPhrase( @Nonnull StringBuilder result, @Nonnull IndexSearchEngine<?> engine, boolean generic )
    {
        if( leftOperand != null )
        {
            TextSearchCommandBuilder.appendField( result, engine, generic, leftOperand );
        }
        String value = String.valueOf( rightOperand );
        switch( operator )
        {
            case Equals:
                // a quoted value reads back as Equals
                char quote = value.indexOf( '"' ) >= 0 ? '\'' : '"';
                result.append( quote ).append( value ).append( quote );
                return;
            case StartsWith:
                break;
            case Contains:
                result.append( '*' );
                break;
            case GT:
                result.append( '>' );
                break;
            case GE:
                result.append( ">=" );
                break;
            case LT:
                result.append( '<' );
                break;
            case LE:
                result.append( "<=" );
                break;
            case Unequals:
                result.append( "!=" );
                break;
            default:
                throw new UnsupportedOperationException( "Operation: " + operator );
        }
        result.append( value );
    }
}
