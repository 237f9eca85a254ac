package com.inet.http.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class MimeTypesTest
{
    /**
     * The type follows the extension of the last path segment, in any case; web types unknown to the JDK are known.
     */
    @Test
    public void typeByExtension()
    {
        assertEquals( "text/plain", MimeTypes.getMimeType( "robots.txt" ) );
        assertEquals( "application/xml", MimeTypes.getMimeType( "crossdomain.xml" ) );
        assertEquals( "image/x-icon", MimeTypes.getMimeType( "/res.d/favicon.ICO" ) );
        assertNull( MimeTypes.getMimeType( "/res.d/favicon" ) );
        assertNull( MimeTypes.getMimeType( "file.nosuchtype" ) );
    }
}
