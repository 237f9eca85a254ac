package com.inet.usersandgroups.api;

import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.GroupType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Tells which {@link UserGroupField fields} the groups of a {@link GroupType} hold.
 */
public class FieldAndGroupTypeAssociationMap {

    /**
     * Returns the fields of the groups of a type: the {@link UserGroupField} extensions registered with the plugin
     * manager, which every group type holds.
     *
     * @param groupType the group type
     * @return a new list of the fields
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static @Nonnull List<UserGroupField<Object>> getFieldsFor( @Nonnull GroupType groupType ) {
        return new ArrayList<>( (List)ServerPluginManager.getInstance().get( UserGroupField.class ) );
    }
}
