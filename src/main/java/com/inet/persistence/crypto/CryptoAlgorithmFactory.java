package com.inet.persistence.crypto;

import java.security.GeneralSecurityException;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * The encryption of the {@link CryptoPersistenceEntry}. The core plugin registers one as extension.
 */
public interface CryptoAlgorithmFactory
{
    /**
     * Derive the key from a password.
     *
     * @param password the password
     * @param salt the salt
     * @return the key
     * @throws GeneralSecurityException if the key can not be created
     */
    @Nonnull
    SecretKey createKey( char @Nonnull [] password, byte @Nonnull [] salt ) throws GeneralSecurityException;

    /**
     * Create a cipher that encrypts or decrypts one value.
     *
     * @param mode {@link Cipher#ENCRYPT_MODE} or {@link Cipher#DECRYPT_MODE}
     * @param key the key from {@link #createKey(char[], byte[])}
     * @param iv the initialization vector of the value
     * @return the initialized cipher
     * @throws GeneralSecurityException if the cipher can not be created
     */
    @Nonnull
    Cipher createCipher( int mode, @Nonnull SecretKey key, byte @Nonnull [] iv ) throws GeneralSecurityException;

    /**
     * The length of the random initialization vector that is stored in front of every encrypted value.
     *
     * @return the length in bytes
     */
    int getIvLength();
}
