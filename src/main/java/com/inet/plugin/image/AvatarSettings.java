/*
 * Holds, as JSON data, a provider key and the time of the last avatar check. The getters turn a
 * missing key into an empty string and any non-positive time into -1.
 */
package com.inet.plugin.image;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Authentication specific settings for reading the avatar
 */
@JsonData
public class AvatarSettings {

    private String providerKey;

    private long lastCheck;

    @SuppressWarnings("unused")
    private AvatarSettings() {

    }

    public AvatarSettings( String providerKey, long lastCheck ) {
        this.providerKey = providerKey;
        this.lastCheck = lastCheck;
    }

    public @Nonnull String getProviderKey() {
        return providerKey != null ? providerKey : "";
    }

    public long getLastCheck() {
        return lastCheck > 0 ? lastCheck : -1;
    }

}
