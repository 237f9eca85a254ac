package com.inet.authentication;

import java.net.URL;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This represent a configuration setting for a {@link AuthenticationProvider}
 */
public class AuthenticationDescription
{
    /**
     * The setting id for the provider name in the setttings almost all plugins need.
     */
    public static final String PROVIDER = "provider";

    /**
     * The setting id for the displayname name in the setttings almost all plugins need.
     */
    public static final String DISPLAYNAME = "displayname";

    /**
     * The setting id for the displayname name details in the setttings almost all plugins need.
     */
    public static final String DISPLAYNAME_DETAILS = "details";

    /**
     * The setting id for the color field in the setttings almost all plugins need.
     */
    public static final String COLOR = "color";

    /**
     * Optional setting with this value for the provider field to indicate that this description was found in server
     * config properties.
     */
    public static final String PROVIDER_SYSTEM = "system";

    /**
     * Optional setting with this value for the provider field to indicate a product description.
     */
    public static final String PROVIDER_PRODUCT = "product";

    /**
     * Optional setting to define a custom action to start on the client side to start authentication.
     */
    public static final String SYSTEM_PROVIDER_ACTION = "system.action";

    /**
     * Optional setting to define a custom login type.
     */
    public static final String SYSTEM_LOGINTYPE = "logintype";

    /**
     * Optional setting to indicate that user can register themselves on this authentication provider.
     */
    public static final String USER_CAN_REGISTER = "userCanRegister";

    /**
     * Optional setting to Enforce the minimum length for new passwords when a user can register a new account.
     */
    public static final String PASSWORD_MINIMUM_LENGTH = "minimumPasswordLength";

    /**
     * Optional setting to Enforce the minimum strength for new passwords when a user can register a new account.
     */
    public static final String PASSWORD_MINIMUM_STRENGTH = "minimumPasswordStrength";

    /**
     * Possible values for {@link #PASSWORD_MINIMUM_STRENGTH}
     */
    public static final String[] PASSWORD_MINIMUM_STRENGTH_VALUES = new String[]{"weak", "medium", "strong"};

    /** basic support of LoginProcessor */
    public enum BasicSupport
    {
        /**
         * Stored in every description and compared in equals.
         */
        No, Only, Also
    }

    @Nonnull
    private AuthenticationProvider provider;

    @Nonnull
    private Map<String, String> settings;

    @Nonnull
    private String name;

    @Nonnull
    private BasicSupport basicSupport;

    /**
     * @param provider the provider of the description
     * @param settings tha configuration settings
     * @param name a unique not null authentication description name
     * @param basicSupport basic support of LoginProcessor
     */
    public AuthenticationDescription( @Nonnull AuthenticationProvider provider, @Nonnull Map<String, String> settings, @Nonnull String name,
            @Nonnull BasicSupport basicSupport )
    {
        // All four values are required and a null throws NullPointerException. The settings map is
        // kept as given, so later changes to it change this description and its hash code.
        this.provider = Objects.requireNonNull( provider );
        this.settings = Objects.requireNonNull( settings );
        this.name = Objects.requireNonNull( name );
        this.basicSupport = Objects.requireNonNull( basicSupport );
    }

    /**
     * @return the provider
     */
    @Nonnull
    public AuthenticationProvider getProvider()
    {
        return provider;
    }

    /**
     * @return the settings, may not be null
     */
    @Nonnull
    public Map<String, String> getSettings()
    {
        return settings;
    }

    /**
     * The authentication description name.
     * 
     * @return the name of the Description
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    /**
     * Get a displayname that describe this description.
     * 
     * @return a name that can be displayed to the user
     */
    public String getDisplayName()
    {
        return provider.getDisplayName( settings );
    }

    /**
     * The color shown on a login page.
     * 
     * @return a css color.
     */
    public String getColor()
    {
        // Null when the settings have no color entry.
        return settings.get( COLOR );
    }

    /**
     * @return the url of the icon to display or null
     */
    public URL getIconURL()
    {
        // A missing "icon" entry or a malformed URL makes the constructor throw, and this method
        // then returns null instead.
        String icon = settings.get( "icon" );
        try
        {
            return new URL( icon );
        }
        catch( Exception e )
        {
            // no valid url
        }
        return null;
    }

    /**
     * Get the basic authentication support.
     * 
     * @return the basic authentication support
     */
    @Nonnull
    public BasicSupport getBasicSupport()
    {
        return basicSupport;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( basicSupport, name, provider.name(), settings );
    }

    @Override
    public boolean equals( @Nullable Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // Only the exact same class can be equal, so a subclass instance never equals a base
        // instance.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        AuthenticationDescription other = (AuthenticationDescription)obj;
        // Providers are compared by name() rather than by identity, so two provider instances with
        // the same name count as equal here.
        return basicSupport == other.basicSupport && Objects.equals( name, other.name ) && Objects.equals( provider.name(), other.provider.name() )
            && Objects.equals( settings, other.settings );
    }

}
