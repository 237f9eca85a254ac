package com.inet.lib.ui;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides the translation for UI elements. This works normally in conjunction with {@link UIGroup}.
 */
public interface UITranslator {

    /**
     * Translate a key into the human-readable format.
     * <br>
     * If the key cannot be found, the key should be returned.
     * 
     * @param key the key for which the value should be found.
     * @return the value
     */
    @Nonnull
    String translate( @Nonnull String key );

    /**
     * Translate a key into the human-readable format.
     * <br>
     * If the key cannot be found,  {@code null} should be returned.
     * 
     * @param key the key for which the value should be found.
     * @return the value or {@code null} if the key cannot not be found
     */
    @Nullable
    String translateOptional( @Nonnull String key );
}
