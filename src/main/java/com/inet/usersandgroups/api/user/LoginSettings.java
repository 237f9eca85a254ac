package com.inet.usersandgroups.api.user;

import com.inet.annotations.JsonData;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * One way to sign in to a {@link UserAccount}: the login source (e.g. the system authentication) and the login ID
 * (e.g. the user name) there. A login of the system authentication may hold a password; only a salted hash of it is
 * kept. Two settings are equal if the source is equal and the login ID is equal regardless of case.
 */
@JsonData
public class LoginSettings
{
    private static final int ITERATIONS  = 10000;

    private static final int SALT_LENGTH = 16;

    private static final int HASH_BITS   = 256;

    private String           loginSource;

    private String           loginID;

    /**
     * Base64 of salt and hash, separated by ':'; null if the login has no password.
     */
    private String           passwordHash;

    /**
     * For the JSON reader.
     */
    private LoginSettings()
    {
    }

    /**
     * Create login settings.
     *
     * @param loginSource the source of the login, e.g. {@link com.inet.authentication.LoginProcessor#SYSTEM_LOGIN_SOURCE}
     * @param loginID the ID at the login source, e.g. the user name
     * @param password the password of the login or null if the source checks the login itself; only a salted hash of
     *            it is kept
     */
    public LoginSettings( @Nonnull String loginSource, @Nonnull String loginID, @Nullable String password )
    {
        this.loginSource = Objects.requireNonNull( loginSource );
        this.loginID = Objects.requireNonNull( loginID );
        if( password != null )
        {
            byte[] salt = new byte[SALT_LENGTH];
            new SecureRandom().nextBytes( salt );
            Base64.Encoder base64 = Base64.getEncoder();
            this.passwordHash = base64.encodeToString( salt ) + ':' + base64.encodeToString( hash( password, salt ) );
        }
    }

    /**
     * Get the source of the login.
     *
     * @return the login source
     */
    @Nonnull
    public String getLoginSource()
    {
        return loginSource;
    }

    /**
     * Get the ID at the login source.
     *
     * @return the login ID
     */
    @Nonnull
    public String getLoginID()
    {
        return loginID;
    }

    /**
     * Get the name that is shown for this login.
     *
     * @return the login ID
     */
    @Nonnull
    public String getDisplayName()
    {
        return loginID;
    }

    /**
     * Check a password against the kept hash.
     *
     * @param password the password to check
     * @return true if this login has a password and it is the given one
     */
    public boolean isPasswordCorrect( @Nullable String password )
    {
        if( passwordHash == null || password == null )
        {
            return false;
        }
        int sep = passwordHash.indexOf( ':' );
        Base64.Decoder base64 = Base64.getDecoder();
        byte[] salt = base64.decode( passwordHash.substring( 0, sep ) );
        byte[] expected = base64.decode( passwordHash.substring( sep + 1 ) );
        // constant time comparison
        return MessageDigest.isEqual( expected, hash( password, salt ) );
    }

    /**
     * PBKDF2 hash of the password with the salt.
     */
    private static byte[] hash( @Nonnull String password, byte[] salt )
    {
        try
        {
            PBEKeySpec spec = new PBEKeySpec( password.toCharArray(), salt, ITERATIONS, HASH_BITS );
            return SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA256" ).generateSecret( spec ).getEncoded();
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalStateException( e );
        }
    }

    @Override
    public boolean equals( @Nullable Object obj )
    {
        if( !(obj instanceof LoginSettings) )
        {
            return false;
        }
        LoginSettings other = (LoginSettings)obj;
        return loginSource.equals( other.loginSource ) && loginID.equalsIgnoreCase( other.loginID );
    }

    @Override
    public int hashCode()
    {
        return loginSource.hashCode() * 31 + loginID.toLowerCase( Locale.ROOT ).hashCode();
    }

    @Override
    public String toString()
    {
        return loginSource + ':' + loginID;
    }
}
