package com.inet.lib.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nonnull;

/**
 * Reads secrets that are handed over in a configuration file, such as the <code>value</code> attribute of the
 * password in remotelogin.xml. The value is the UTF-8 text in Base64, which an administrator can write with common
 * tools; the reader replaces it by a salted hash at once.
 */
public class Encryption
{
    private Encryption()
    {
        // static members only
    }

    /**
     * Decode a handed over secret.
     *
     * @param value the UTF-8 text in Base64
     * @return the plain text
     * @throws IllegalArgumentException if the value is not valid Base64
     */
    @Nonnull
    public static String decrypt( @Nonnull String value ) throws IllegalArgumentException
    {
        return new String( Base64.getDecoder().decode( value ), StandardCharsets.UTF_8 );
    }
}
