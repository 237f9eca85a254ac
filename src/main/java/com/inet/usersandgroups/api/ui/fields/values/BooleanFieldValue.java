package com.inet.usersandgroups.api.ui.fields.values;

import javax.annotation.Nullable;

/**
 * The value of a field of the type boolean.
 */
public class BooleanFieldValue extends FieldValue
{

    /**
     * Creates a new boolean field value.
     *
     * @param value the value as text, null if the field has no value
     */
    public BooleanFieldValue( @Nullable String value )
    {
        super( value );
    }
}
