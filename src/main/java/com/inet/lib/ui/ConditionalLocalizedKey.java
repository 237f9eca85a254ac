package com.inet.lib.ui;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import javax.annotation.Nullable;

/**
 * A key with its localized label, the base of the UI elements sent to the client.
 */
@JsonData
public class ConditionalLocalizedKey extends LocalizedKey {

    /**
     * Create a key with its label.
     *
     * @param key the key
     * @param label the localized label or {@code null} for none
     */
    public ConditionalLocalizedKey( @Nullable String key, @Nullable String label ) {
        super( key, label );
    }
}
