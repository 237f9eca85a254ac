package com.inet.classloader.translations;

import javax.annotation.Nullable;

/**
 * Where a translated text comes from: the plugin, its bundle, the language and the key in the bundle.
 */
public class TranslationKey
{
    /**
     * The ID of the plugin that holds the bundle.
     */
    public final String pluginId;

    /**
     * The base name of the bundle.
     */
    public final String bundleName;

    /**
     * The language of the text.
     */
    public final String language;

    /**
     * The key in the bundle.
     */
    public final String key;

    /**
     * Create a translation key.
     *
     * @param pluginId the ID of the plugin
     * @param bundleName the base name of the bundle
     * @param language the language
     * @param key the key in the bundle
     */
    public TranslationKey( @Nullable String pluginId, @Nullable String bundleName, @Nullable String language, @Nullable String key )
    {
        this.pluginId = pluginId;
        this.bundleName = bundleName;
        this.language = language;
        this.key = key;
    }
}
