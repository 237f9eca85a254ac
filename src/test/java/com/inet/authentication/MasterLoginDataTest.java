package com.inet.authentication;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The master password in remotelogin.xml.
 */
public class MasterLoginDataTest
{
    /**
     * A password handed over in the value attribute (UTF-8 in Base64) becomes the master password, and the file keeps
     * only its salted hash. A deleted password is no longer accepted.
     */
    @Test
    public void handedOverPasswordIsHashed() throws Exception
    {
        String value = Base64.getEncoder().encodeToString( "handed över".getBytes( StandardCharsets.UTF_8 ) );
        Path file = Path.of( "remotelogin.xml" );
        Files.writeString( file, "<remoteinterface><password value=\"" + value + "\"/></remoteinterface>" );

        assertTrue( MasterLoginData.getLoginData().isCorrectPassword( "handed över" ) );
        String xml = Files.readString( file );
        assertTrue( xml.contains( "encryptedsalt=" ) );
        assertFalse( xml.contains( value ) );

        MasterLoginData data = MasterLoginData.getLoginData();
        data.setPassword( null );
        assertFalse( data.isCorrectPassword( "handed över" ) );
    }
}
