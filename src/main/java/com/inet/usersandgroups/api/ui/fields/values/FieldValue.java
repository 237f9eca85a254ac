package com.inet.usersandgroups.api.ui.fields.values;

import javax.annotation.Nullable;

/**
 * The value of a field as text, as it is shown to the user and rendered into a takeout. Values of a structured
 * kind, e.g. a select option or a list of strings, are JSON texts.
 */
public class FieldValue
{

    @Nullable
    private final String value;

    /**
     * Creates a new field value.
     *
     * @param value the value as text, null if the field has no value
     */
    public FieldValue( @Nullable String value )
    {
        this.value = value;
    }

    /**
     * Get the value as text.
     *
     * @return the value, null if the field has no value
     */
    @Nullable
    public String getValue()
    {
        return value;
    }
}
