package com.inet.permissions;

import javax.annotation.Nonnull;

/**
 * A category that groups permissions. It is created with {@link Permission#createCategory(String, int, String, Class)}.
 */
public class PermissionCategory
{
    @Nonnull
    private final String   key;

    private final int      order;

    @Nonnull
    private final String   bundleName;

    @Nonnull
    private final Class<?> bundleClass;

    PermissionCategory( @Nonnull String key, int order, @Nonnull String bundleName, @Nonnull Class<?> bundleClass )
    {
        this.key = key;
        this.order = order;
        this.bundleName = bundleName;
        this.bundleClass = bundleClass;
    }

    /**
     * @return the unique key
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * @return the sort order
     */
    public int getOrder()
    {
        return order;
    }

    /**
     * @return the name of the resource bundle with the translations
     */
    @Nonnull
    public String getBundleName()
    {
        return bundleName;
    }

    /**
     * @return the class whose class loader loads the bundle
     */
    @Nonnull
    public Class<?> getBundleClass()
    {
        return bundleClass;
    }
}
