package com.inet.usersandgroups.api;

/**
 * Thrown when a value is not valid for a field, see {@link com.inet.field.Field#validate(Object)}.
 */
public class FieldValidationException extends RuntimeException
{
    /**
     * Create the exception.
     *
     * @param message the reason, shown to the user
     */
    public FieldValidationException( String message )
    {
        super( message );
    }
}
