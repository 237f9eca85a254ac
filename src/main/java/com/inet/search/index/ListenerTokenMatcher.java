/*
 * Tests one field value against a fixed token under one search operator. The constructor puts the
 * token into the form match needs and refuses Equals and IN. match dispatches on the operator, and
 * equals and hashCode compare tokens by content, arrays included, so matchers built from equal
 * arrays are equal.
 */
package com.inet.search.index;

import com.inet.search.command.SearchCondition;

import javax.annotation.Nonnull;

import java.util.Arrays;
import java.util.Objects;

/**
 * A matcher for field values against a search token.
 */
public class ListenerTokenMatcher
{

    private final Object token;

    private final SearchCondition.SearchTermOperator operator;

    /**
     * @param token    the search token
     * @param operator the operator to use to compare token and value
     */
    public ListenerTokenMatcher( @Nonnull Object token, @Nonnull SearchCondition.SearchTermOperator operator )
    {
        // StartsWith and Contains keep the token's string form so that match can cast it to
        // String; Equals and IN are rejected with IllegalArgumentException.
        switch( operator )
        {
            case StartsWith:
            case Contains:
                token = token.toString();
                break;
            case Equals:
            case IN:
                throw new IllegalArgumentException( operator.toString() );
            default:
                break;
        }
        this.token = token;
        this.operator = operator;
    }

    /**
     * Check if the given field value matches the search condition.
     *
     * @param fieldValue The field value of the field to match against.
     * @return true if match.
     */
    @SuppressWarnings( "unchecked" )
    public boolean match( @Nonnull Comparable fieldValue )
    {
        switch( operator )
        {
            case Unequals:
                // Unequals uses equals rather than compareTo.
                return !fieldValue.equals( token );
            case StartsWith:
                // Only a field whose class is exactly String is tested; any other value falls
                // through to the UnsupportedOperationException below.
                if( fieldValue.getClass() == String.class )
                {
                    return ((String)fieldValue).startsWith( (String)token );
                }
                break;
            case Contains:
                if( fieldValue.getClass() == String.class )
                {
                    return ((String)fieldValue).contains( (String)token );
                }
                break;
            case GE:
                return fieldValue.compareTo( token ) >= 0;
            case GT:
                return fieldValue.compareTo( token ) > 0;
            case LT:
                return fieldValue.compareTo( token ) < 0;
            case LE:
                return fieldValue.compareTo( token ) <= 0;
            case BETWEEN:
                // BETWEEN expects a two-element array with inclusive bounds, so [5, 10] matches
                // both 5 and 10; NOT_BETWEEN is its complement, so 10 does not match it.
                Object[] rangeToken = (Object[])token;
                return fieldValue.compareTo( rangeToken[0] ) >= 0 && fieldValue.compareTo( rangeToken[1] ) <= 0;
            case NOT_BETWEEN:
                Object[] rangeToken2 = (Object[])token;
                return fieldValue.compareTo( rangeToken2[0] ) < 0 || fieldValue.compareTo( rangeToken2[1] ) > 0;
            default:
                break;
        }
        // Reached for StartsWith or Contains on a value that is not a String, and for any operator
        // not handled above.
        throw new UnsupportedOperationException( operator + ":" + token + " - " + fieldValue + " " + fieldValue.getClass() );
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Wrapping the token lets deepHashCode hash an array token by its elements, which agrees
        // with the deepEquals used in equals.
        int result = Arrays.deepHashCode( new Object[] { token } );
        return prime * result + operator.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        ListenerTokenMatcher other = (ListenerTokenMatcher)obj;
        return operator == other.operator && Objects.deepEquals( token, other.token );
    }

    /**
     * @return the matcher token
     */
    @Nonnull
    public Object getToken()
    {
        return token;
    }

    /**
     * @return the matcher operator
     */
    @Nonnull
    public SearchCondition.SearchTermOperator getOperator()
    {
        return operator;
    }
}
