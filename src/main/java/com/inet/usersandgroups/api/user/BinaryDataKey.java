package com.inet.usersandgroups.api.user;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The key of binary data, e.g. an image, that is stored with a {@link UserAccount}.
 */
public final class BinaryDataKey
{
    @Nonnull
    private final String key;

    /**
     * Create a key.
     *
     * @param key the name of the data; it is used as a file name, so it holds letters, digits, '-', '_' and '.' only
     * @throws IllegalArgumentException if the key is empty or holds other characters
     */
    public BinaryDataKey( @Nonnull String key )
    {
        if( !key.matches( "[A-Za-z0-9_\\-.]+" ) || key.startsWith( "." ) )
        {
            throw new IllegalArgumentException( "Invalid binary data key: " + key );
        }
        this.key = key;
    }

    /**
     * Get the name of the data.
     *
     * @return the name
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    @Override
    public boolean equals( @Nullable Object obj )
    {
        return obj instanceof BinaryDataKey && key.equals( ((BinaryDataKey)obj).key );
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
