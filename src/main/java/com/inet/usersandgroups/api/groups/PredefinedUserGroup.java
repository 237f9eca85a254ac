package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * A predefined user group, provided as an extension through the plugin manager.
 */
public class PredefinedUserGroup {

    @Nonnull
    private final String name;

    private final GroupType type;

    private final MutableUserGroupData initialData;

    private final GUID guid;

    /**
     * Create a new instance.
     *
     * @param name of the group
     * @param type of the group
     * @param guid the GUID of the group
     * @param initialData Specify which {@link UserGroupField fields} should be written into the group's data node, that is initially created.
     */
    public PredefinedUserGroup( @Nonnull String name, GroupType type, GUID guid, MutableUserGroupData initialData ) {
        // The name and type are not validated here; an invalid name or a null type surfaces only
        // when getGroupKey builds a UserGroupKey.
        this.name = name;
        this.type = type;
        this.guid = guid;
        // Copied both here and in getInitialData, so neither the caller's instance nor a returned
        // one can alter the stored data.
        this.initialData = initialData.copy();
    }

    /**
     * Create it from a {@link UserGroupKey}
     *
     * @param groupKey key of the group
     * @param guid the GUID of the group
     * @param initialData Specify which {@link UserGroupField fields} should be written into the group's data node, that is initially created.
     */
    public PredefinedUserGroup( UserGroupKey groupKey, GUID guid, MutableUserGroupData initialData ) {
        this.guid = guid;
        this.name = groupKey.getName();
        this.type = groupKey.getType();
        this.initialData = initialData.copy();
    }

    /**
     * @return the name
     */
    public @Nonnull String getName() {
        return name;
    }

    /**
     * @return the type
     */
    public GroupType getType() {
        return type;
    }

    /**
     * @return a copy of the initialData
     */
    public MutableUserGroupData getInitialData() {
        return initialData.copy();
    }

    /**
     * @return the {@link UserGroupKey}
     */
    public UserGroupKey getGroupKey() {
        // A new key is built on each call; key equality ignores the case of the name.
        return UserGroupKey.of( name, type );
    }

    /**
     * @return the display name which defaults to the name if not overridden
     */
    public @Nonnull String getDisplayName() {
        // Subclasses may override this to show something other than the name.
        return getName();
    }

    /**
     * @return the GUID of this group
     */
    public GUID getGuid() {
        return guid;
    }

}
