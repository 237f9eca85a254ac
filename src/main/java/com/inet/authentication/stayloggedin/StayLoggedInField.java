package com.inet.authentication.stayloggedin;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.usersandgroups.api.UserField;

/**
 * The stay logged in data of a user account: the name of the login that the user stays logged in with and the hash
 * of the token in the cookie, as "name:hash". It is not searched and its changes are not logged.
 */
public class StayLoggedInField extends UserField<String>
{
    /**
     * The key of the field.
     */
    public static final String            KEY      = "stayloggedin";

    /**
     * The single instance.
     */
    public static final StayLoggedInField INSTANCE = new StayLoggedInField();

    private StayLoggedInField()
    {
        super( KEY, FieldTypeFactory.auto().withoutSearchTag() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValueChangeLoggable()
    {
        return false;
    }
}
