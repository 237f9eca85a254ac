/*
 * Renders a boolean field for a takeout by returning its stored string value unchanged.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.usersandgroups.api.ui.fields.values.BooleanFieldValue;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * {@link TakeoutDataRenderer} for the FieldType "Boolean".
 */
public class BooleanTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "fieldtype_boolean";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String render( FieldValue fieldValue )
    {
        // The cast throws ClassCastException for any other FieldValue subtype, so callers must
        // pass only boolean field values here.
        BooleanFieldValue values = (BooleanFieldValue)fieldValue;
        return values.getValue();
    }

}
