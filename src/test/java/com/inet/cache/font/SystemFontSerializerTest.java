/*
 * Writes SerializableSystemFont objects with their own serializer and reads them back with a new
 * SystemFontSerializer. It checks that the name, the style, the size and the font attributes
 * arrive unchanged, and that an attribute which cannot be written is dropped without losing the
 * other attributes.
 */
package com.inet.cache.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.font.TextAttribute;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class SystemFontSerializerTest
{
    /**
     * Writing with the font's serializer and reading with a separately created one checks that
     * both agree on the format without any state shared between them.
     */
    private static SerializableSystemFont roundTrip( SerializableSystemFont font ) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        font.getSerializer().write( out, font );
        return new SystemFontSerializer().read( new ByteArrayInputStream( out.toByteArray() ) );
    }

    @Test
    public void fontRoundTrip() throws Exception
    {
        SerializableSystemFont read = roundTrip( new SerializableSystemFont( Font.SERIF, Font.BOLD, 13 ) );
        assertEquals( Font.SERIF, read.getName() );
        assertEquals( Font.BOLD, read.getStyle() );
        assertEquals( 13, read.getSize() );
    }

    @Test
    public void attributesRoundTrip() throws Exception
    {
        // Derives an italic sans-serif font that is also underlined and red, so the attribute map
        // holds two entries besides the basic font data.
        Font font = new Font( Font.SANS_SERIF, Font.ITALIC, 10 )
                        .deriveFont( Map.of( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, TextAttribute.FOREGROUND, Color.RED ) );
        SerializableSystemFont read = roundTrip( new SerializableSystemFont( font ) );
        assertEquals( Font.SANS_SERIF, read.getName() );
        assertTrue( read.isItalic() );
        assertEquals( 10, read.getSize() );
        assertEquals( TextAttribute.UNDERLINE_ON, read.getAttributes().get( TextAttribute.UNDERLINE ) );
        assertEquals( Color.RED, read.getAttributes().get( TextAttribute.FOREGROUND ) );

        // a paint that is no color is left out, the other attributes stay
        Font painted = font.deriveFont( Map.of( TextAttribute.FOREGROUND, new GradientPaint( 0, 0, Color.RED, 1, 1, Color.BLUE ) ) );
        // The gradient replaces the red foreground while the underline stays; the copy read back
        // must still carry the underline.
        assertEquals( TextAttribute.UNDERLINE_ON, roundTrip( new SerializableSystemFont( painted ) ).getAttributes().get( TextAttribute.UNDERLINE ) );
    }
}
