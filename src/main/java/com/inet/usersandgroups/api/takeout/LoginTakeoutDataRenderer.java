package com.inet.usersandgroups.api.takeout;

import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * {@link TakeoutDataRenderer} for the FieldType "Login".
 */
public class LoginTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "fieldtype_login";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String render( FieldValue fieldValue )
    {
        // The value is the login name, exported as it is stored.
        return fieldValue.getValue();
    }

}
