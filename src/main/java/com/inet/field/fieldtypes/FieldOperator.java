package com.inet.field.fieldtypes;

import java.math.BigDecimal;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The operators of a condition on a field value. Values are compared in their string form, see
 * {@link FieldType#asString(Object)}.
 */
public enum FieldOperator
{
    /** the value equals the compared value */
    EQUALS,
    /** the value differs from the compared value */
    EQUALS_NOT,
    /** the value equals the compared value, ignoring case */
    EQUALS_IGNORECASE,
    /** the value contains the compared value */
    CONTAINS,
    /** the value does not contain the compared value */
    CONTAINS_NOT,
    /** the value starts with the compared value */
    STARTSWITH,
    /** the value ends with the compared value */
    ENDSWITH,
    /** the value is less than the compared value */
    LESS_THAN,
    /** the value is greater than the compared value */
    GREATER_THAN,
    /** the value is greater than or equal to the compared value */
    GREATER_OR_EQUAL,
    /** the value is less than or equal to the compared value */
    LESS_OR_EQUAL,
    /** the value is set; the compared value is not used */
    IS_NOT_EMPTY,
    /** the value is the compared option path or a path below it, e.g. {@code a/b/c} is below {@code a/b} */
    IS_OR_IS_BELOW;

    /**
     * Evaluate the operator. A {@code null} value counts as the empty string. The ordering operators compare
     * numerically if both values are numbers, else as strings; they never hold if either value is empty.
     * 
     * @param left the value of the field
     * @param right the value to compare with
     * @param filters values of the field that count as empty, e.g. the value of a "none" option
     * @return true if the condition holds
     */
    public boolean evaluate( @Nullable String left, @Nullable String right, @Nonnull Set<String> filters )
    {
        String l = left == null || filters.contains( left ) ? "" : left;
        String r = right == null ? "" : right;
        switch( this )
        {
            case EQUALS:
                return l.equals( r );
            case EQUALS_NOT:
                return !l.equals( r );
            case EQUALS_IGNORECASE:
                return l.equalsIgnoreCase( r );
            case CONTAINS:
                return l.contains( r );
            case CONTAINS_NOT:
                return !l.contains( r );
            case STARTSWITH:
                return l.startsWith( r );
            case ENDSWITH:
                return l.endsWith( r );
            case IS_NOT_EMPTY:
                return !l.isEmpty();
            case IS_OR_IS_BELOW:
                return !r.isEmpty() && (l.equals( r ) || l.startsWith( r + '/' ));
            default:
                if( l.isEmpty() || r.isEmpty() )
                {
                    return false;
                }
                int cmp = compare( l, r );
                switch( this )
                {
                    case LESS_THAN:
                        return cmp < 0;
                    case GREATER_THAN:
                        return cmp > 0;
                    case GREATER_OR_EQUAL:
                        return cmp >= 0;
                    default: // LESS_OR_EQUAL
                        return cmp <= 0;
                }
        }
    }

    /**
     * Compare two non-empty values, numerically if both are numbers.
     * 
     * @param l the left value
     * @param r the right value
     * @return the comparison result
     */
    private static int compare( @Nonnull String l, @Nonnull String r )
    {
        try
        {
            return new BigDecimal( l.trim() ).compareTo( new BigDecimal( r.trim() ) );
        }
        catch( NumberFormatException e )
        {
            return l.compareTo( r );
        }
    }
}
