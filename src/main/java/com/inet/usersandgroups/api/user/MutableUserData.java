package com.inet.usersandgroups.api.user;

import com.inet.usersandgroups.api.UserField;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The field values of a {@link UserAccount} when it is created or modified. Compared to the {@link UserAccount} it is
 * mutable. The keys are {@link UserField UserField&lt;VALUE&gt;} and the values are always of type <code>VALUE</code>.
 */
public class MutableUserData
{
    private final Map<UserField<Object>, Object> values = new HashMap<>();

    /**
     * Set the value of a field.
     *
     * @param field the field
     * @param value the value, may be null
     * @param <VALUE> the type of the value
     * @throws com.inet.usersandgroups.api.FieldValidationException if the value is not valid for the field
     */
    @SuppressWarnings( "unchecked" )
    public <VALUE> void put( @Nonnull UserField<VALUE> field, VALUE value )
    {
        field.validate( value );
        values.put( (UserField<Object>)field, value );
    }

    /**
     * Get the value of a field.
     *
     * @param field the field
     * @param <VALUE> the type of the value
     * @return the value or null if the field is not included
     */
    @SuppressWarnings( "unchecked" )
    public <VALUE> VALUE get( @Nonnull UserField<VALUE> field )
    {
        return (VALUE)values.get( field );
    }

    /**
     * Remove a field.
     *
     * @param field the field
     */
    public void remove( @Nonnull UserField<?> field )
    {
        values.remove( field );
    }

    /**
     * Get the fields with a value in this data.
     *
     * @return a new set of the fields
     */
    @Nonnull
    public Set<UserField<Object>> getIncludedFields()
    {
        return new HashSet<>( values.keySet() );
    }

    /**
     * Create a copy whose values are copied by their fields.
     *
     * @return the copy
     */
    @Nonnull
    public MutableUserData copy()
    {
        MutableUserData copy = new MutableUserData();
        for( Map.Entry<UserField<Object>, Object> entry : values.entrySet() )
        {
            copy.values.put( entry.getKey(), entry.getKey().copyValue( entry.getValue() ) );
        }
        return copy;
    }
}
