package com.inet.usersandgroups.api.takeout;

import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * {@link TakeoutDataRenderer} for the FieldType "Multiline".
 */
public class MultilineTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "fieldtype_multiline";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String render( FieldValue fieldValue )
    {
        // The text is exported with its line breaks.
        return fieldValue.getValue();
    }

}
