/*
 * Checks that an encrypted view over a persistence entry stores no plain text, reads its value
 * back, also through its parent, and fails on a wrong password. The AES key factory has to be
 * registered before any view is created.
 */
package com.inet.persistence.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.crypto.aes.AES128KeyFactory;
import com.inet.plugin.ServerPluginManager;

public class CryptoPersistenceEntryTest
{
    /**
     * The value is stored without plain text and read back through the encrypted view, also through a wrapped parent;
     * a wrong password does not read it.
     */
    @Test
    public void encryptsValues()
    {
        ServerPluginManager.getInstance().register( CryptoAlgorithmFactory.class, new AES128KeyFactory() );
        byte[] salt = "some salt".getBytes( StandardCharsets.UTF_8 );
        PersistenceEntry plain = Persistence.getInstance().resolve( "cryptotest/secret" );
        // The view wraps the same entry; password and salt give the key, and the wrong view below
        // keeps the salt and changes only the password.
        PersistenceEntry crypto = plain.getCryptoInstance( "password".toCharArray(), salt );
        crypto.setString( "the plain text" );

        // ISO_8859_1 maps every byte to one char, so any stored bytes decode without loss before
        // the search for the plain text.
        assertFalse( new String( plain.getBytes(), StandardCharsets.ISO_8859_1 ).contains( "plain" ) );
        // The parent of the view resolves its children through the encrypted view as well.
        assertEquals( "the plain text", crypto.getParent().resolve( "secret" ).getString() );
        PersistenceEntry wrong = plain.getCryptoInstance( "wrong".toCharArray(), salt );
        // A wrong key ends in an IOException, not in garbled text.
        assertThrows( IOException.class, wrong::getString );
        // Removes the whole "cryptotest" folder.
        plain.getParent().deleteTree();
    }
}
