package com.inet.lib.i18n;

import javax.annotation.Nonnull;

/**
 * An object with a key that identifies it and a name that is shown to the user.
 *
 * @param <K> the type of the key
 */
public interface DisplayableKey<K>
{
    /**
     * @return the key that identifies this object
     */
    K getKey();

    /**
     * @return the name of this object as shown to the user
     */
    @Nonnull
    String getDisplayName();
}
