/*
 * Derives a 128 bit AES key from a password and salt with PBKDF2, then builds AES/GCM ciphers from
 * that key and an IV that getIvLength sizes; the same password and salt always give the same key.
 */
package com.inet.persistence.crypto.aes;

import com.inet.persistence.crypto.CryptoAlgorithmFactory;

import java.security.GeneralSecurityException;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a 128 bit key derived by PBKDF2 (HMAC SHA-256) in GCM mode, so a value read with a wrong key fails instead
 * of giving garbage.
 */
public class AES128KeyFactory implements CryptoAlgorithmFactory
{
    /**
     * Changing the iteration count or KEY_BITS changes every derived key, so values written before
     * can no longer be decrypted.
     */
    private static final int ITERATIONS = 65536;

    private static final int KEY_BITS   = 128;

    /**
     * GCM appends a 16 byte tag, so a 5 byte value is stored as 12 IV bytes plus 5 plus 16, that
     * is 33 bytes.
     */
    private static final int TAG_BITS   = 128;

    private static final int IV_LENGTH  = 12;

    @Override
    @Nonnull
    public SecretKey createKey( char @Nonnull [] password, byte @Nonnull [] salt ) throws GeneralSecurityException
    {
        PBEKeySpec spec = new PBEKeySpec( password, salt, ITERATIONS, KEY_BITS );
        try
        {
            byte[] key = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA256" ).generateSecret( spec ).getEncoded();
            return new SecretKeySpec( key, "AES" );
        }
        finally
        {
            // Runs in finally, so the spec's copy of the password is cleared even when key
            // creation fails.
            spec.clearPassword();
        }
    }

    @Override
    @Nonnull
    public Cipher createCipher( int mode, @Nonnull SecretKey key, byte @Nonnull [] iv ) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
        cipher.init( mode, key, new GCMParameterSpec( TAG_BITS, iv ) );
        return cipher;
    }

    @Override
    public int getIvLength()
    {
        return IV_LENGTH;
    }
}
