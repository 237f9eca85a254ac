package com.inet.usersandgroups.api.groups;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The type of a {@link UserGroupInfo user group}, identified by its name. A {@link GroupTypeDef} describes the rules
 * for the groups of a type.
 */
public final class GroupType {

    @Nonnull
    private final String name;

    /**
     * Create a group type.
     *
     * @param name the unique name of the type
     * @throws IllegalArgumentException if the name is null or empty after trim
     */
    public GroupType( @Nonnull String name ) {
        if( name == null || name.trim().isEmpty() ) {
            throw new IllegalArgumentException( "name must not be null or empty after trim" );
        }
        this.name = name;
    }

    /**
     * Returns the unique name of this type, as it is stored with the groups.
     *
     * @return the name
     */
    public @Nonnull String getName() {
        return name;
    }

    @Override
    public boolean equals( @Nullable Object obj ) {
        return obj instanceof GroupType && name.equals( ((GroupType)obj).name );
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public @Nonnull String toString() {
        return name;
    }
}
