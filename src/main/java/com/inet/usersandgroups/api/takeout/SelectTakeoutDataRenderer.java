/*
 * Renders a select field by parsing its stored value as a JSON SelectOption and returning that
 * option's label.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.field.SelectOption;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * {@link TakeoutDataRenderer} for the FieldType "Select".
 */
public class SelectTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "fieldtype_select";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String render( FieldValue fieldValue )
    {
        // The takeout shows the option's label, not the raw JSON that is stored.
        return new Json().fromJson( fieldValue.getValue(), SelectOption.class ).getLabel();
    }

}
