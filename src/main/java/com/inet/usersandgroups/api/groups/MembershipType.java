package com.inet.usersandgroups.api.groups;

import java.util.Locale;
import java.util.function.Supplier;

/**
 * Describes how a certain {@link UserGroupInfo group} is related to a certain member, e.g. "is manager
 * of", "works in", etc.
 * 
 */
public final class MembershipType {

    private final String key;

    private final Supplier<String> displayNameProvider;

    /**
     * Create a new MembershipType by specifying a <code>key</code> and a <code>displayNameProvider</code>.
     *
     * @param key the key, must not be empty after trim
     * @param displayNameProvider to get a localizable display name of the membership type
     */
    public MembershipType( String key, Supplier<String> displayNameProvider ) {
        if( key == null ) {
            throw new IllegalArgumentException( "key must not be null" );
        }
        // Keys with only whitespace are rejected, but the accepted key is stored without trimming,
        // so surrounding spaces remain.
        if( key.trim().isEmpty() ) {
            throw new IllegalArgumentException( "key must not be empty after trim" );
        }
        if( displayNameProvider == null ) {
            throw new IllegalArgumentException( "display name provider must not be null" );
        }
        // Lower-cased with the root locale, so "Manager" and "MANAGER" give the same key
        // "manager".
        this.key = key.toLowerCase( Locale.ROOT );
        this.displayNameProvider = displayNameProvider;
    }

    /**
     * Returns the lower-cased key for this membership type. The key is not empty after trim.
     *
     * @return the membership type key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the display name
     */
    public String getDisplayName() {
        // The provider runs on every call, so the name can change with the current locale.
        return displayNameProvider.get();
    }

    @Override
    public String toString() {
        // For example "MembershipType(manager)".
        return MembershipType.class.getSimpleName() + "(" + key + ")";
    }

}
