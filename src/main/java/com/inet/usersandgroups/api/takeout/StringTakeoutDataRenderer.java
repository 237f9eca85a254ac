/*
 * Renders a plain string field into takeout text by returning the stored value unchanged.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * {@link TakeoutDataRenderer} for the FieldType "String".
 */
public class StringTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "fieldtype_string";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String render( FieldValue fieldValue )
    {
        // A field without a value yields null, which means there is nothing to show.
        return fieldValue.getValue();
    }

}
