package com.inet.usersandgroups.api.groups;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A pair of name and {@link GroupType type} for a {@link UserGroupInfo}
 * 
 */
public class UserGroupKey {

    /**
     * The maximum allowed length of user group names
     */
    public static final int NAME_LENGTH_LIMIT = 100;

    @Nonnull
    private final String name;

    private final GroupType type;

    /**
     * Indicates whether the specified <code>groupName</code> conforms to the limitations for group names.
     *
     * @param groupName Any string.
     * @return <code>true</code> if the <code>groupName</code> is not <code>null</code>, and does not consist of white
     *         spaces only, and is not longer than {@value #NAME_LENGTH_LIMIT} chars; <code>false</code> otherwise.
     */
    public static boolean isValidGroupName( String groupName ) {
        // Returns false for exactly the cases in which throwIfGroupNameIsInvalid throws.
        try {
            throwIfGroupNameIsInvalid( groupName );
        } catch( IllegalArgumentException e ) {
            return false;
        }
        return true;
    }

    /**
     * If the specified <code>groupName</code> does not conform to the limitations for group names,
     * an exception is thrown.
     *
     * @param groupName Any string.
     *
     * @throws IllegalArgumentException If <code>groupName</code> is <code>null</code>, or consists only of whitespaces,
     *             or is longer than {@value #NAME_LENGTH_LIMIT} chars.
     */
    public static void throwIfGroupNameIsInvalid( String groupName ) {
        // Emptiness is checked after trimming, but the length limit counts the untrimmed string,
        // so "  a" has length 3.
        if( groupName == null || groupName.trim().isEmpty() ) {
            throw new IllegalArgumentException( "name must not be null or empty after trim" );
        } else if( groupName.length() > NAME_LENGTH_LIMIT ) {
            // A name of 101 characters is rejected, and the full name is put into the message.
            throw new IllegalArgumentException( "Length of the name must not exceed " + NAME_LENGTH_LIMIT
                                                + " characters: " + groupName );
        }
    }

    /**
     * Gets a new instance of UserGroupKey holding the specified <code>name</code> and the
     * {@link GroupType group type}.
     *
     * @param name never <code>null</code>, not empty after trim
     * @param type never <code>null</code>
     * @return an instance of UserGroupKey, never <code>null</code>
     */
    public static @Nonnull UserGroupKey of( @Nonnull String name, GroupType type ) {
        return new UserGroupKey( name, type );
    }

    /**
     * Hidden constructor
     *
     * @param name never <code>null</code>, not empty after trim
     * @param type never <code>null</code>
     */
    private UserGroupKey( @Nonnull String name, GroupType type ) {
        // The name is stored as given, neither trimmed nor lower-cased; only comparison ignores
        // case.
        throwIfGroupNameIsInvalid( name );

        if( type == null ) {
            throw new IllegalArgumentException( "type must not be null" );
        }

        this.name = name;
        this.type = type;
    }

    /**
     * Returns the name for this key. The name is not empty after trim.
     *
     * @return the name, never <code>null</code>
     */
    public @Nonnull String getName() {
        return name;
    }

    /**
     * Returns the group type for this key.
     *
     * @return the group type, never <code>null</code>
     */
    public GroupType getType() {
        return type;
    }

    @Override
    public @Nonnull String toString() {
        return "UserGroupKey [name=" + name + ", type=" + type + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashing the lower-cased name keeps keys that differ only in case in the same hash
        // bucket, as equals requires.
        result = prime * result + ( ( name == null ) ? 0 : name.toLowerCase( Locale.ROOT ).hashCode() );
        result = prime * result + ( ( type == null ) ? 0 : type.hashCode() );
        return result;
    }

    @Override
    public boolean equals( @Nullable Object obj ) {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        // Exact class comparison, so an instance of any other class is never equal to this one.
        if( getClass() != obj.getClass() )
            return false;
        UserGroupKey other = (UserGroupKey)obj;
        // Names compare case-insensitively and types with equals, so "Admins" and "ADMINS" of one
        // type are the same key.
        if( name == null ) {
            if( other.name != null )
                return false;
        } else if( !name.equalsIgnoreCase( other.name ) )
            return false;
        if( type == null ) {
            if( other.type != null )
                return false;
        } else if( !type.equals( other.type ) )
            return false;
        return true;
    }

}
