package com.inet.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

public class ConfigValueTest
{
    /**
     * A value set with put is read by a ConfigValue created before, is read back from the file by a new manager, and
     * the default applies again once it is removed.
     */
    @Test
    public void putValueIsReadAndKeptAcrossRestart()
    {
        ConfigValue<Map<String, String>> headers = new ConfigValue<>( ConfigKey.HTTP_HEADER_FIELDS );
        assertEquals( Map.of(), headers.get() );
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        String key = ConfigKey.HTTP_HEADER_FIELDS.getKey();
        try
        {
            config.put( key, "X-One: 1\nX-Two: a:b" );
            assertEquals( Map.of( "X-One", "1", "X-Two", "a:b" ), headers.get() );
            assertEquals( "X-One: 1\nX-Two: a:b", new ConfigurationManager().getCurrent().get( ConfigKey.HTTP_HEADER_FIELDS ) );
        }
        finally
        {
            config.put( key, null );
        }
        assertEquals( Map.of(), headers.get() );
    }

    /**
     * A header line without a name is refused.
     */
    @Test
    public void headerLineWithoutNameIsRefused()
    {
        ConfigValue<Map<String, String>> headers = new ConfigValue<>( ConfigKey.HTTPS_HEADER_FIELDS );
        assertThrows( IllegalArgumentException.class, () -> headers.convert( "no header" ) );
    }
}
