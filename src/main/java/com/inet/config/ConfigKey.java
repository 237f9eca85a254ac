package com.inet.config;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The keys of the configuration. Each key has the name under which its value is stored, the type into which
 * {@link ConfigValue} converts the stored text, and the default that applies while no value is stored.
 */
public enum ConfigKey
{
    /**
     * Whether pages may be embedded in frames: "deny", "sameorigin" or anything else to allow all.
     */
    ALLOW_FRAME_EMBEDDING( "allowFrameEmbedding", "sameorigin", String.class ),

    /**
     * The content of /crossdomain.xml; empty if the file does not exist.
     */
    CROSSDOMAIN_XML( "crossdomain.xml", "", String.class ),

    /**
     * The content of /robots.txt; empty if the file does not exist.
     */
    ROBOTS_TXT( "robots.txt", "", String.class ),

    /**
     * The content of /.well-known/security.txt; empty if the file does not exist.
     */
    SECURITY_TXT( "security.txt", "", String.class ),

    /**
     * Additional header fields of every HTTP response, one "Name: value" per line.
     */
    HTTP_HEADER_FIELDS( "httpHeaderFields", "", Map.class ),

    /**
     * Additional header fields of every HTTPS response, one "Name: value" per line.
     */
    HTTPS_HEADER_FIELDS( "httpsHeaderFields", "", Map.class ),

    /**
     * The product name in the title of the pages; empty for the name of the application.
     */
    PRODUCT_NAME( "productName", "", String.class ),

    /**
     * The hash and the salt of the master password as "hash:salt" in Base64; none by default.
     */
    MASTER_PASSWORD( "masterPassword", null, byte[][].class ),

    /**
     * Whether a login may create a new user account.
     */
    AUTHENTICATION_ALLOW_NEW_USER( "authentication.allowNewUser", "true", Boolean.class ),

    /**
     * The port of the HTTP listener; none by default, which means the default port of the application.
     */
    LISTENER_PORT( "listener.port", null, Integer.class );

    private final String key;

    private final String defaultValue;

    private final Class<?> type;

    /**
     * Create a key.
     * 
     * @param key the name under which the value is stored
     * @param defaultValue the value while none is stored
     * @param type the type of the converted value
     */
    private ConfigKey( @Nonnull String key, @Nullable String defaultValue, @Nonnull Class<?> type )
    {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    /**
     * Returns the name under which the value is stored.
     * 
     * @return the name
     */
    public @Nonnull String getKey()
    {
        return key;
    }

    /**
     * Returns the value that applies while no value is stored.
     * 
     * @return the default or null
     */
    public @Nullable String getDefault()
    {
        return defaultValue;
    }

    /**
     * Returns the type into which the stored text is converted.
     * 
     * @return the type
     */
    public @Nonnull Class<?> getType()
    {
        return type;
    }
}
