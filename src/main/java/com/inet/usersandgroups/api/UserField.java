package com.inet.usersandgroups.api;

import com.inet.field.Field;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import javax.annotation.Nonnull;

/**
 * A field of the data of a {@link UserAccount}. Fields are registered as extensions of this class.
 *
 * @param <VALUE> the type of the value
 */
public abstract class UserField<VALUE> extends Field<VALUE>
{
    /**
     * Create a field without a default value.
     *
     * @param key the unique key
     * @param typeFactory the factory that returns the field type for this field
     */
    public UserField( @Nonnull String key, @Nonnull FieldTypeFactory typeFactory )
    {
        super( key, null, typeFactory );
    }

    /**
     * Whether a change of the value may be written to the logs. Fields with private or bulky values return false.
     *
     * @return true by default
     */
    public boolean isValueChangeLoggable()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        return UsersAndGroups.getFieldDisplayName( getKey() );
    }
}
