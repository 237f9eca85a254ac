package com.inet.usersandgroups.api;

import com.inet.field.Field;
import com.inet.field.fieldtypes.FieldTypeFactory;

import javax.annotation.Nonnull;

/**
 * A field of the data of a user group. Group fields are registered with the plugin manager under this class; the
 * value is stored with the group in JSON.
 *
 * @param <VALUE> the type of the value
 */
public abstract class UserGroupField<VALUE> extends Field<VALUE> {

    /**
     * Create a group field without a default value.
     *
     * @param key the unique key
     * @param typeFactory the factory that returns the field type for this field
     */
    public UserGroupField( @Nonnull String key, @Nonnull FieldTypeFactory typeFactory ) {
        super( key, null, typeFactory );
    }
}
