package com.inet.classloader;

import com.inet.http.servlet.ClientLocale;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility to get i18n properties or error messages
 *
 */
public class I18nMessages {

    private final String bundleName;

    private Object caller;

    /**
     * The constructor mainly need the name of the bundle because of the i18n
     *
     * @param bundleName the bundle resource base name
     * @param caller the object that is passed on to load the resource bundle
     * @throws IllegalArgumentException If the bundleName contains a path separator "/"
     */
    public I18nMessages(String bundleName, Object caller) throws IllegalArgumentException {
        // Bundle base names use dots as separators; a name containing "/" is rejected at once.
        if (bundleName.contains("/")) {
            throw new IllegalArgumentException(bundleName);
        }
        this.bundleName = bundleName;
        this.caller = caller;
        // Warms the bundle for the default thread locale in the background, so the constructor
        // never blocks on loading.
        ForkJoinPool.commonPool().execute(() -> {
            try {
                // try to preload default Locale ResourceBundle only if the core plugin was already loaded
                if (ServerPluginManager.getInstance().getCorePluginId() != null) {
                    getBundle();
                }
            } catch (Exception e) {
                //ignore prefetch misfire
            }
        });
    }

    /**
     * Load a message for this locale and format it if needed. The locale is get from {@link ClientLocale}.
     *
     * @param key the message key in the property file
     * @param argument the arguments to use in the message format
     * @return The formatted message. or <code>null</code> if key was missing
     */
    public @Nullable String getMsgAllowMissing(@Nonnull String key, Object... argument) {
        // Same lookup as getMsg, except that a missing key gives null instead of a warning and a
        // placeholder.
        return getMsg_(ClientLocale.getThreadLocale(), key, true, argument);
    }

    /**
     * Load a message for this locale and format it if needed. The locale is get from {@link ClientLocale}.
     *
     * @param key the message key in the property file
     * @param argument the arguments to use in the message format
     * @return The formatted message.
     */
    public @Nonnull String getMsg(@Nonnull String key, Object... argument) {
        return getMsg(ClientLocale.getThreadLocale(), key, argument);
    }

    /**
     * Load a message for this locale and format it if needed.
     *
     * @param locale the locale
     * @param key the message key in the property file
     * @param argument the arguments to use in the message format
     * @return The formatted message.
     */
    public @Nonnull String getMsg(Locale locale, @Nonnull String key, Object... argument) {
        return getMsg_(locale, key, false, argument);
    }

    /**
     * Load a message for this locale and format it if needed.
     *
     * @param locale the locale
     * @param key the message key in the property file
     * @param allowMissingValue whether <code>null</code> is returned for a missing key
     * @param argument the arguments to use in the message format
     * @return The formatted message, "$key$" if the message is invalid or missing, or <code>null</code> if it is
     *         missing and allowMissingValue is set
     */
    public @Nullable String getMsg_(Locale locale,
                                    @Nonnull String key,
                                    boolean allowMissingValue,
                                    Object... argument) {
        try {
            // MissingResourceException covers both a missing bundle and a missing key. Both lead
            // to the same fallback.
            String pattern = getBundle(locale).getString(key);
            try {
                // MessageFormat treats apostrophes and braces as syntax. A malformed pattern
                // throws IllegalArgumentException, and the caller gets a placeholder.
                return MessageFormat.format(pattern, argument);
            } catch (IllegalArgumentException iae) {
                LogManager.getConfigLogger().warn(iae);
                // Placeholder form: key "title" gives "$title$", which makes broken or missing
                // texts visible in the output.
                return "$" + key + "$";
            }
        } catch (MissingResourceException e) {
            // Only a missing key can return null. A format error still returns the placeholder.
            if (allowMissingValue) {
                return null;
            }
            LogManager.getConfigLogger().warn(e);
            return "$" + key + "$";
        }
    }

    /**
     * Load the {@link ResourceBundle} for the given bundleName and client locale.
     *
     * @return the resource bundle, never <code>null</code>.
     */
    public @Nonnull ResourceBundle getBundle() {
        return getBundle(ClientLocale.getThreadLocale());
    }

    /**
     * Load the {@link ResourceBundle} for the given bundleName and a particular locale.
     *
     * @param locale client locale
     *
     * @return the resource bundle, never <code>null</code>.
     */
    public @Nonnull ResourceBundle getBundle(Locale locale) {
        // The caller object is passed through to LoaderUtils, which uses it when it loads the
        // bundle.
        return LoaderUtils.getBundle(bundleName, locale, caller);
    }

    /**
     * @param msgKey the key
     * @param locale the locale
     * @return true if locale contains the given key
     */
    public boolean hasMsg(String msgKey, Locale locale) {
        try {
            // Only tells whether the key exists in the bundle; the value's content and format are
            // not checked.
            getBundle(locale).getString(msgKey);
            return true;
        } catch (MissingResourceException e) {
            return false;
        }
    }
}
