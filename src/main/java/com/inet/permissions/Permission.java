package com.inet.permissions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A permission that users and groups can hold. Plugins add their own permissions, so this is a registry class and not an
 * enum: every created permission is registered by its key. Permissions are equal by their key.
 */
public class Permission
{
    private static final Map<String, Permission>         PERMISSIONS = new ConcurrentHashMap<>();

    private static final Map<String, PermissionCategory> CATEGORIES  = new ConcurrentHashMap<>();

    /**
     * Access to the configuration of the server.
     */
    public static final Permission                       CONFIGURATION = new Permission( "configuration" );

    @Nonnull
    private final String                                 key;

    /**
     * Create and register a permission. A key that is already registered keeps its first permission.
     *
     * @param key the unique key
     */
    public Permission( @Nonnull String key )
    {
        this.key = key;
        PERMISSIONS.putIfAbsent( key, this );
    }

    /**
     * Get the registered permission of a key.
     *
     * @param key the key
     * @return the permission
     * @throws IllegalArgumentException if no permission has this key
     */
    @Nonnull
    public static Permission valueOf( @Nonnull String key ) throws IllegalArgumentException
    {
        Permission permission = PERMISSIONS.get( key );
        if( permission == null )
        {
            throw new IllegalArgumentException( "Unknown permission: " + key );
        }
        return permission;
    }

    /**
     * Create and register a category that groups permissions, e.g. in a permissions dialog. A key that is already
     * registered keeps its first category.
     *
     * @param key the unique key of the category
     * @param order the sort order of the category
     * @param bundleName the name of the resource bundle with the translations of the category
     * @param bundleClass a class whose class loader loads the bundle
     * @return the registered category
     */
    @Nonnull
    public static PermissionCategory createCategory( @Nonnull String key, int order, @Nonnull String bundleName, @Nonnull Class<?> bundleClass )
    {
        return CATEGORIES.computeIfAbsent( key, k -> new PermissionCategory( k, order, bundleName, bundleClass ) );
    }

    /**
     * Get the key of this permission.
     *
     * @return the key
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    @Override
    public boolean equals( @Nullable Object obj )
    {
        return obj instanceof Permission && key.equals( ( (Permission)obj ).key );
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public String toString()
    {
        return key;
    }
}
