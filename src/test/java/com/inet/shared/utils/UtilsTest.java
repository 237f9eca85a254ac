/*
 * Tests several small utilities: parsing and comparing version texts, joining enumerations,
 * reverse lookup in a two-way map, and recognizing image formats from their leading bytes. Each
 * test builds its own inputs and shares no state with the others.
 */
package com.inet.shared.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

public class UtilsTest
{
    /**
     * The application's version text "26.4.321 (2026-08-07)" parses up to the blank; parts compare as numbers; an
     * unfilled "${...}" placeholder counts as the newest version.
     */
    @Test
    public void versionParsingAndComparing()
    {
        // Only the text before the blank is parsed, and the missing fourth part reads as 0;
        // toString still returns the whole text.
        Version app = new Version( "26.4.321 (2026-08-07)" );
        assertEquals( List.of( 26, 4, 321, 0 ), List.of( app.getMajor(), app.getMinor(), app.getBuild(), app.getMicroBuild() ) );
        assertEquals( "26.4.321 (2026-08-07)", app.toString() );

        // Parts compare as numbers, not as text, so 10 beats 9 at the second place and the third
        // place is never consulted.
        assertTrue( new Version( "1.10" ).isHigherThan( new Version( "1.9.5" ) ) );
        assertTrue( new Version( "1.2.3.4" ).isHigherOrEquals( new Version( "1.2.3.4" ) ) );
        assertFalse( new Version( "1.2.3.4" ).isHigherThan( new Version( "1.2.3.5" ) ) );
        // An unfilled placeholder ranks above any real version.
        assertTrue( new Version( "${version}" ).isHigherThan( app ) );
        assertTrue( Version.getJavaVersion().getMajor() >= 21 );
    }

    /**
     * DependencyClassLoader.getResources joins the loaders' enumerations: in order, skipping empty and null ones.
     */
    @Test
    public void compoundEnumerationJoinsInOrder()
    {
        // The empty and null enumerations are skipped rather than ending the join, so c still
        // follows b.
        Enumeration<String> all = new CompoundEnumeration<>( Collections.enumeration( List.of( "a", "b" ) ), Collections.emptyEnumeration(), null, Collections.enumeration( List.of( "c" ) ) );
        assertEquals( List.of( "a", "b", "c" ), Collections.list( all ) );
        // Once every part is used up, nextElement throws as the Enumeration contract requires.
        assertThrows( NoSuchElementException.class, all::nextElement );
    }

    /**
     * The reverse lookup follows put and remove.
     */
    @Test
    public void hashBiMapFindsKeyByValue()
    {
        HashBiMap<String, Integer> map = new HashBiMap<>();
        map.put( "one", 1 );
        map.put( "two", 2 );
        assertEquals( "two", map.getKey( 2 ) );
        map.remove( "two" );
        // Removing the key also drops its value from the reverse side, so neither the lookup nor
        // containsValue finds it.
        assertNull( map.getKey( 2 ) );
        assertFalse( map.containsValue( 2 ) );
    }

    /**
     * Images written by ImageIO are recognized by their leading bytes; short or foreign data is "Unknown".
     */
    @Test
    public void detectsImageFormat() throws Exception
    {
        BufferedImage img = new BufferedImage( 4, 4, BufferedImage.TYPE_INT_RGB );
        for( String format : new String[] { "PNG", "JPEG", "GIF", "BMP" } )
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Each image is written in the named format and must be recognized as that same format
            // name.
            ImageIO.write( img, format, out );
            assertEquals( format, ImageUtils.detectImageFormat( out.toByteArray() ) );
        }
        // The bare start of a GIF header is too short to be recognized.
        assertEquals( "Unknown", ImageUtils.detectImageFormat( "GIF8".getBytes() ) );
        assertEquals( "Unknown", ImageUtils.detectImageFormat( "plain text".getBytes() ) );
    }
}
