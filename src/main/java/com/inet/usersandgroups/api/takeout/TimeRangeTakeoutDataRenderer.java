/*
 * Renders a time range field by returning its stored value unchanged, with no parsing or
 * localization.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * {@link TakeoutDataRenderer} for the FieldType "Time Range".
 */
public class TimeRangeTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "fieldtype_timerange";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String render( FieldValue fieldValue )
    {
        // Empty or null values are returned as they are.
        return fieldValue.getValue();
    }

}
