package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * This class is responsible for storing the data of a {@link UserGroupInfo UserGroup} when it is created, or
 * modified. Compared to the more permanent {@link UserGroupInfo} object it is mutable.
 * <p>
 * Each instance holds a pseudo type-safe map of group specific information, where the keys are of type
 * {@link UserGroupField UserGroupField<VALUE>} and values are always of type <code>VALUE</code>.
 */
public class MutableUserGroupData {

    /**
     * The result holds exactly the fields in groupFields; entries in groupData for other fields
     * are dropped.
     */
    public static MutableUserGroupData createAndFillWithValidValues( @Nullable GUID groupID,
                                                                     List<UserGroupField<Object>> groupFields,
                                                                     Map<UserGroupField<Object>, Object> groupData ) {
        MutableUserGroupData groupValues = new MutableUserGroupData();
        for( UserGroupField<Object> field : groupFields ) {
            Object value;
            // containsKey instead of a null check, so an explicit null value still goes through
            // getValidOrDefaultValue.
            if( groupData.containsKey( field ) ) {
                value = field.getValidOrDefaultValue( groupData.get( field ), groupID );
            } else {
                value = field.getDefaultValue();
            }
            // Written straight to the map, bypassing the validate call in put.
            groupValues.values.put( field, value );
        }
        return groupValues;
    }

    private Map<UserGroupField<Object>, Object> values;

    public MutableUserGroupData() {
        this.values = new HashMap<>();
    }

    public <VALUE> void put( UserGroupField<VALUE> userField, VALUE value ) {
        // If validate throws, the map is left unchanged.
        userField.validate( value );
        this.values.put( (UserGroupField<Object>)userField, value );
    }

    public <VALUE> VALUE get( UserGroupField<VALUE> userField ) {
        // Unchecked cast; it is only correct as long as each value was stored under a field of the
        // matching type.
        return (VALUE)values.get( userField );
    }

    public void remove( UserGroupField<?> userField ) {
        this.values.remove( userField );
    }

    public boolean containsField( UserGroupField<?> userField ) {
        return this.values.containsKey( userField );
    }

    public Set<UserGroupField<Object>> getIncludedFields() {
        // A new set is returned, so callers cannot change the stored keys through it.
        return new HashSet<>( this.values.keySet() );
    }

    public boolean isEmpty() {
        return this.values.isEmpty();
    }

    public MutableUserGroupData copy() {
        MutableUserGroupData mutableUserData = new MutableUserGroupData();
        for( Map.Entry<UserGroupField<Object>, Object> entry : this.values.entrySet() ) {
            UserGroupField<Object> key = entry.getKey();
            // Each value goes through its field's copyValue, so the copy need not share mutable
            // values with this instance.
            mutableUserData.values.put( key, key.copyValue( entry.getValue() ) );
        }
        return mutableUserData;
    }

    /**
     * Returns a new {@link MutableUserGroupData} instance, within which only those fields, that are specified by
     * <code>fieldsToInclude</code> will be copied from this instance.
     * <p>
     * If for a certain field in <code>fieldsToInclude</code> a value cannot be found in this instance, a default value
     * will be inserted for that field, but only if <code>insertDefaultValuesForMissingFields</code> is set to
     * <code>true</code>.
     * 
     * @param fieldsToInclude Those fields contained in the returned instance.
     * @param insertDefaultValuesForMissingFields If <code>true</code>, the {@link UserGroupField#getDefaultValue()
     *        default value} will be inserted in case a value of a {@link UserGroupField} cannot be found in this
     *        instance.
     * @return A new {@link MutableUserGroupData} instance, within which only those fields, that are specified by
     *         <code>fieldsToInclude</code> will be copied from this instance.
     */
    public MutableUserGroupData copyWithSpecifiedFieldsOnly( Collection<UserGroupField<Object>> fieldsToInclude,
                                                             boolean insertDefaultValuesForMissingFields ) {
        MutableUserGroupData mutableUserData = new MutableUserGroupData();
        for( UserGroupField<Object> fieldToInclude : fieldsToInclude ) {
            // Uses containsField, so a stored null is copied as null rather than replaced by a
            // default.
            if( this.containsField( fieldToInclude ) ) {
                Object value = this.get( fieldToInclude );
                mutableUserData.values.put( fieldToInclude, fieldToInclude.copyValue( value ) );
            } else if( insertDefaultValuesForMissingFields ) {
                mutableUserData.values.put( fieldToInclude, fieldToInclude.getDefaultValue() );
            }
        }
        return mutableUserData;
    }

}
