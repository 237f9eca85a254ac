package com.inet.plugin;

import com.inet.config.LicenseInfo;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.shared.utils.Version;

import java.net.URL;
import java.sql.Date;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Describes an application.
 */
public interface ApplicationDescription
{

    /**
     * This method return the global ApplicationDescription. The instance is cached after the first call.
     * 
     * @return the global ApplicationDescription.
     */
    public static @Nonnull ApplicationDescription get()
    {
        // The cached instance is read once into a local so the null check and the return see the
        // same value. The holder field is neither volatile nor guarded, so concurrent first calls
        // may each do the lookup, and the last write is the one kept.
        ApplicationDescription instance = ApplicationDescriptionHolder.instance;
        if( instance == null )
        {
            ApplicationDescriptionHolder.instance = instance =
                ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        }
        return instance;
    }

    /**
     * Get version.
     * 
     * @return version of application
     */
    public @Nonnull Version getVersion();

    /**
     * Get the name of this application.
     * 
     * @return Name
     */
    public @Nonnull String getApplicationName();

    /**
     * Validate the license settings and convert it in a {@link LicenseInfo}.
     * 
     * @param licenseProperties the properties of the license key, it is never null.
     * @return the license entry
     */
    public default @Nonnull LicenseInfo validate( Map<String, String> licenseProperties )
    {
        // Keys read here are "displayname", "expires", "licensee" and "error". Any of them may be
        // missing; a missing key yields null in the resulting LicenseInfo.
        String displayName = licenseProperties.get( "displayname" );
        String expires = licenseProperties.get( "expires" );
        if( expires != null )
        {
            DateFormat df = DateFormat.getDateInstance();
            // "expires" must use the form Date.valueOf accepts, such as 2025-03-01; any other text
            // throws IllegalArgumentException out of this method. The date is then formatted in
            // the default locale.
            String expiresFormated = df.format( Date.valueOf( expires ) );
            if( displayName != null )
            {
                // displayname is treated as a MessageFormat pattern, and {0} becomes the formatted
                // expiry date. For example, "Valid until {0}" becomes "Valid until " followed by
                // the localized date. Single quotes in it act as MessageFormat quoting.
                displayName = MessageFormat.format( displayName, expiresFormated );
            }
        }
        String licensee = licenseProperties.get( "licensee" );
        // The "error" entry holds a Supplier, not a String, despite the map's declared type. The
        // cast through Object gets past the compile-time String type. A missing entry gives a null
        // supplier.
        @SuppressWarnings("unchecked")
        Supplier<String> error = (Supplier<String>)(Object)licenseProperties.get( "error" );
        // These are copied into final locals because displayName is reassigned above and the
        // lambda can only capture effectively final variables.
        final String name = displayName;
        final String licenseeName = licensee;
        return new LicenseInfo( () -> name, licenseeName, error, licenseProperties );
    }

    /**
     * Validate all LicenseInfos and return the first valid one.<br>
     * You can overwrite this method to implement other validate methods e.g. that CompanyLicense should be checked
     * before PersonalLicense.
     * 
     * @param licenses all license info should be checked.
     * @return the first valid license or null
     */
    public default @Nullable LicenseInfo getActiveLicenseInfo( @Nonnull List<LicenseInfo> licenses )
    {
        // List order decides the result: the first valid entry wins, even if a later one is also
        // valid.
        for( LicenseInfo licenseInfo : licenses )
        {
            if( licenseInfo.isValid() )
            {
                return licenseInfo;
            }
        }
        return null;
    }

    /**
     * Add application variables to request an application specific trial license.
     * 
     * @param licenseURL the string builder of the parameter
     * @param codeManager access to the configurations properties.
     */
    public void appendTrialLicenseParameters( @Nonnull StringBuilder licenseURL,
                                              @Nonnull ConfigStructureSettings codeManager );

    /**
     * Get the URL that will be opend in the browser to request a trial license.
     * 
     * @return URL or null
     */
    public default String getTrialLicenseBrowserURL()
    {
        return null;
    }

    /**
     * Return the support E-mail address
     * 
     * @return the default support email address
     */
    public @Nonnull String getDefaultSupportAddress();

    /**
     * Return the default server port, like 80 for web servers
     * 
     * @return the default server port
     */
    public int getDefaultPort();

    /**
     * Whether it is possible to create multiple configurations.
     * 
     * @return true, if multiple configurations are supported.
     */
    public default boolean supportsMultipleConfigurations()
    {
        return false;
    }

    /**
     * Returns information regarding the remote GUI
     * 
     * @return information regarding the remote GUI
     */
    public @Nonnull RemoteGuiInformation getRemoteGuiInformation();

    /**
     * Return the default number of jobs which can be calculated at the same time. By default this is the number of
     * processor cores.
     * 
     * @return the default number of jobs
     */
    public default int getDefaultNumberOfJobs()
    {
        // The value is read from the runtime on each call, so it follows the current processor
        // count.
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * @return the url of the application help or null
     */
    public default @Nullable URL getHelpPrintReport()
    {
        return null;
    }

    /**
     * Gets the URL of the Logo image with the specified information.
     * 
     * @param height the height of the image
     * @return the URL of the Logo image
     */
    public @Nullable URL getLogoURL( int height );

    /**
     * Returns the id to address the product in the plugin store system.
     * 
     * @return the id
     */
    public default String getStoreProductId()
    {
        // By default the store product id is the core plugin's id.
        return ServerPluginManager.getInstance().getCorePluginId();
    }

    /**
     * Lazy holder singleton pattern
     */
    @SuppressWarnings("javadoc")
    abstract class ApplicationDescriptionHolder
    {
        /**
         * initialized by
         * {@link ApplicationDescription#get()}
         */
        private static ApplicationDescription instance;
    }
}
