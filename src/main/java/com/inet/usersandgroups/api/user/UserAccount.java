package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The data of a user account as it was read. An instance does not change; the {@link UserManager} returns a new
 * instance after each change.
 */
public class UserAccount
{
    @Nonnull
    private final GUID                id;

    @Nonnull
    private final UserAccountType     type;

    private final boolean             active;

    private final long                lastAccess;

    @Nonnull
    private final List<LoginSettings> loginSettings;

    @Nonnull
    private final Set<Permission>     permissions;

    @Nonnull
    private final Set<String>         authGroupNames;

    @Nonnull
    private final MutableUserData     data;

    /**
     * Create a user account.
     *
     * @param id the unique ID
     * @param type the type of the account
     * @param active false if the account is deactivated
     * @param lastAccess the time of the last login in milliseconds or 0 if unknown
     * @param loginSettings the logins of the account
     * @param permissions the permissions given to the account itself
     * @param authGroupNames the names of the authentication groups the account belongs to
     * @param data the field values; a copy is kept
     */
    public UserAccount( @Nonnull GUID id, @Nonnull UserAccountType type, boolean active, long lastAccess,
                        @Nonnull List<LoginSettings> loginSettings, @Nonnull Set<Permission> permissions,
                        @Nonnull Set<String> authGroupNames, @Nonnull MutableUserData data )
    {
        this.id = id;
        this.type = type;
        this.active = active;
        this.lastAccess = lastAccess;
        this.loginSettings = Collections.unmodifiableList( new ArrayList<>( loginSettings ) );
        this.permissions = Collections.unmodifiableSet( new HashSet<>( permissions ) );
        this.authGroupNames = Collections.unmodifiableSet( new HashSet<>( authGroupNames ) );
        this.data = data.copy();
    }

    /**
     * Get the unique ID of the account.
     *
     * @return the ID
     */
    @Nonnull
    public GUID getID()
    {
        return id;
    }

    /**
     * Get the type of the account.
     *
     * @return the type
     */
    @Nonnull
    public UserAccountType getAccountType()
    {
        return type;
    }

    /**
     * Whether the account is active. A deactivated account can not log in.
     *
     * @return false if deactivated
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Get the time of the last login.
     *
     * @return the time in milliseconds or 0 if unknown
     */
    public long getLastAccess()
    {
        return lastAccess;
    }

    /**
     * Get the name that is shown for the user: the value of the display name field, else the first login ID, else the
     * ID.
     *
     * @return the display name
     */
    @Nonnull
    public String getDisplayName()
    {
        String name = getValue( UsersAndGroups.FIELD_DISPLAYNAME );
        if( name != null && !name.isEmpty() )
        {
            return name;
        }
        return loginSettings.isEmpty() ? id.toString() : loginSettings.get( 0 ).getDisplayName();
    }

    /**
     * Get all logins of the account.
     *
     * @return the unmodifiable list
     */
    @Nonnull
    public List<LoginSettings> getLoginSettings()
    {
        return loginSettings;
    }

    /**
     * Get the logins of the account at one login source.
     *
     * @param loginSource the login source
     * @return the logins, may be empty
     */
    @Nonnull
    public List<LoginSettings> getLoginSettingsFor( @Nonnull String loginSource )
    {
        return loginSettings.stream().filter( settings -> loginSource.equals( settings.getLoginSource() ) ).collect( Collectors.toList() );
    }

    /**
     * Get the login of a login source whose login ID (case-insensitive) and password match.
     *
     * @param loginSource the login source
     * @param loginID the login ID
     * @param password the password
     * @return the login or null if none matches
     */
    @Nullable
    public LoginSettings getLoginSettingsWithPassword( @Nonnull String loginSource, @Nonnull String loginID, @Nullable String password )
    {
        for( LoginSettings settings : getLoginSettingsFor( loginSource ) )
        {
            if( settings.getLoginID().equalsIgnoreCase( loginID ) && settings.isPasswordCorrect( password ) )
            {
                return settings;
            }
        }
        return null;
    }

    /**
     * Get the permissions given to the account itself, without those of its groups.
     *
     * @return the unmodifiable set
     */
    @Nonnull
    public Set<Permission> getPermissions()
    {
        return permissions;
    }

    /**
     * Get the names of the authentication groups the account belongs to.
     *
     * @return the unmodifiable set
     */
    @Nonnull
    public Set<String> getAuthGroupNames()
    {
        return authGroupNames;
    }

    /**
     * Get the value of a field.
     *
     * @param field the field
     * @param <VALUE> the type of the value
     * @return a copy of the value or null if not set
     */
    @Nullable
    public <VALUE> VALUE getValue( @Nonnull UserField<VALUE> field )
    {
        return field.copyValue( data.get( field ) );
    }

    /**
     * Get a copy of all field values.
     *
     * @return the copy
     */
    @Nonnull
    public MutableUserData getUserData()
    {
        return data.copy();
    }

    @Override
    public String toString()
    {
        return getDisplayName() + " (" + id + ')';
    }
}
