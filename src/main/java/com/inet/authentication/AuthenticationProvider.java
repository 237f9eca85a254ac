package com.inet.authentication;

import com.inet.config.Configuration;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Basic interface of an authentication provider.
 */
public interface AuthenticationProvider
{

    /**
     * @return the unique and constant name of this authentication provider.
     */
    @Nonnull
    public String name();

    /**
     * The priority is used for multiple authentication provider to find the correct provider or clients.
     * 
     * @return the priority.
     */
    public int getPriority();

    /**
     * Create a new {@link LoginProcessor} for the given AuthenticationDescription.
     * 
     * @param description the description to use
     * @return the new created provider with the settings applied.
     */
    @Nonnull
    public LoginProcessor create( @Nonnull AuthenticationDescription description );

    /**
     * Create a new {@link LoginProcessor} for the given loginID. Check the given loginID agains the given
     * AuthenticationDescription. If the check fail, null is returned. If the AuthenticationDescription is not compatible
     * to the authentication provider, null is returned.
     * 
     * @param description the description to check
     * @param loginID the loginID to use
     * @param request the request may be required to create the LoginProcessor.
     * @param onlyAllowLogin only allow sign in if a user account already exist, if login is not allowed, null is
     *            returned.
     * @return the new created provider with the settings applied or null
     */
    @Nullable
    public LoginProcessor createLoginProcessor( @Nonnull AuthenticationDescription description, @Nullable String loginID, HttpServletRequest request,
                                                boolean onlyAllowLogin );

    /**
     * Create a localize display name for the authentication settings
     * 
     * @param settings the data to get the display name
     * @return the localized name
     */
    @Nonnull
    public String getDisplayName( @Nullable Map<String, String> settings );

    /**
     * Create a new {@link AuthenticationDescription} for the given settings. The settings provides also the
     * "Authentication provider" information to select the correct AuthenticationProvider.
     * 
     * @param settings the settings to handle
     * @param activeOnly only create one description even if multiple description can be generated, e.g. for multiple
     *            server or multiple url.
     * @param log sometimes the provider must test authentication settings while detection. try to provider detailed log
     *            information to show in the gui
     * @return the new description or null if this settings are not valid for this provider
     */
    @Nullable
    public AuthenticationDescription getAuthenticationDescription( @Nonnull Map<String, String> settings, boolean activeOnly, boolean log );

    /**
     * Apply the settings from the client
     * 
     * @param clientProperties the settings that are updated from the client.
     * @param authenticationConfig the config that is the origin for the clientProperties
     * @param existingDescription the current AuthenticationDescriptions.
     * @return the settings to apply.
     */
    @Nonnull
    public Map<String, String> applySettings( @Nonnull Map<String, String> clientProperties, @Nonnull Configuration authenticationConfig,
                                              @Nonnull List<Map<String, String>> existingDescription );

    /**
     * Give the provider the chance to transform the generated gui setting to an optimized variant.
     * 
     * @param properties the current generated gui properties
     */
    public default void transformGuiProperties( @Nonnull Map<String, Object> properties )
    {
        // do nothing as default
    }

    /**
     * If this plugin allows multiple definitions with the same provider name.
     * 
     * @return true if this plugin is allowed to be defined multiple times with same provider name.
     */
    public default boolean isMultipleDescriptionSupported()
    {
        // By default each provider name may appear in only one description; override to allow
        // several.
        return false;
    }

    /**
     * Check if the additional config action is shown on the config page
     * 
     * @return true if the additional config action is shown on the config page
     */
    public default boolean hasAdditionalConfigurationAction()
    {
        // By default the additional config action is shown.
        return true;
    }

}
