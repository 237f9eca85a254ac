package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nullable;

/**
 * A key with its localized label, as sent to the client.
 */
@JsonData
public class LocalizedKey
{
    private String key;

    private String label;

    /**
     * Create a key with its label.
     * 
     * @param key the key
     * @param label the localized label
     */
    public LocalizedKey( @Nullable String key, @Nullable String label )
    {
        this.key = key;
        this.label = label;
    }
}
