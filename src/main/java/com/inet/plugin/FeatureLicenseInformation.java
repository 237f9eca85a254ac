package com.inet.plugin;

import javax.annotation.Nonnull;

/**
 * An {@link ServerPlugin} can implement a FeatureLicenseInformation which describe additional features what are
 * prepared by this plugin.
 */
public interface FeatureLicenseInformation
{

    /**
     * Returns the license ID of the feature which is prepared by this plugin.
     * 
     * @return the license ID which should be used by the server configuration or an empty string.
     */
    public @Nonnull String getFeature();

    /**
     * @return the display name of the feature
     */
    public @Nonnull String getDisplayName();
}
