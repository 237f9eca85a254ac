package com.inet.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class LicenseInfoTest
{
    /**
     * A license is valid only without a key error and before its expiry date; an unreadable date is invalid.
     */
    @Test
    public void errorOrExpiryMakesLicenseInvalid()
    {
        assertTrue( license( null, LocalDate.now().toString() ).isValid() );
        assertFalse( license( () -> "wrong key", null ).isValid() );
        assertFalse( license( null, LocalDate.now().minusDays( 1 ).toString() ).isValid() );
        assertFalse( license( null, "soon" ).isValid() );
    }

    private static LicenseInfo license( java.util.function.Supplier<String> error, String expires )
    {
        return new LicenseInfo( () -> "License", "Licensee", error, expires == null ? Map.of() : Map.of( "expires", expires ) );
    }
}
