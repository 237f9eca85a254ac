package com.inet.config;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A license as read from the properties of a license key.
 */
public class LicenseInfo
{
    private final Supplier<String> displayName;

    private final String licensee;

    private final Supplier<String> error;

    private final Map<String, String> properties;

    /**
     * Create a license entry.
     * 
     * @param displayName gives the name of the license
     * @param licensee the holder of the license or null
     * @param error gives the error of the license key, or null; a null supplier means no error
     * @param properties the properties of the license key, "expires" as yyyy-mm-dd if the license expires
     */
    public LicenseInfo( @Nonnull Supplier<String> displayName, @Nullable String licensee, @Nullable Supplier<String> error,
                        @Nonnull Map<String, String> properties )
    {
        this.displayName = displayName;
        this.licensee = licensee;
        this.error = error;
        this.properties = properties;
    }

    /**
     * Whether the license is valid: its key has no error and it is not expired. An expiry date that can not be read
     * makes it invalid.
     * 
     * @return true if valid
     */
    public boolean isValid()
    {
        if( error != null && error.get() != null )
        {
            return false;
        }
        String expires = properties.get( "expires" );
        if( expires != null )
        {
            try
            {
                return !Date.valueOf( expires ).toLocalDate().isBefore( LocalDate.now() );
            }
            catch( IllegalArgumentException ex )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return displayName.get() + " (" + licensee + ")";
    }
}
