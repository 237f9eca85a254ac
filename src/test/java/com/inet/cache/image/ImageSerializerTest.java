/*
 * Writes a small ARGB image as PNG bytes and checks that ImageSerializer reads it back pixel for
 * pixel in three forms. These are the current SerializableImage form with its key and format, an
 * older serialized object whose class name is patched in the stream, and plain image bytes behind
 * an int length. png() sets the reference pixels in img, and assertSamePixels compares every pixel
 * against img.
 */
package com.inet.cache.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.inet.cache.PersistenceKey;

public class ImageSerializerTest
{
    /**
     * A 4x3 image is 12 pixels, small enough to compare each one.
     */
    private final BufferedImage img = new BufferedImage( 4, 3, BufferedImage.TYPE_INT_ARGB );

    private byte[] png() throws Exception
    {
        // Opaque red at the top-left, and at the bottom-right blue with alpha 0x80, so
        // transparency must survive as well.
        img.setRGB( 0, 0, 0xFFFF0000 );
        img.setRGB( 3, 2, 0x800000FF );
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write( img, "png", png );
        return png.toByteArray();
    }

    private void assertSamePixels( SerializableImage read )
    {
        for( int y = 0; y < img.getHeight(); y++ )
        {
            for( int x = 0; x < img.getWidth(); x++ )
            {
                // getRGB gives the whole ARGB value, so any change to alpha or color fails the
                // test.
                assertEquals( img.getRGB( x, y ), read.getImage().getRGB( x, y ) );
            }
        }
    }

    @Test
    public void imageRoundTrip() throws Exception
    {
        SerializableImage image = new SerializableImage( img, png(), PersistenceKey.create( "logo" ), "png" );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.getSerializer().write( out, image );

        SerializableImage read = new ImageSerializer().read( new ByteArrayInputStream( out.toByteArray() ) );
        assertSamePixels( read );
        assertEquals( "png", read.getOriginalFormat() );
        assertEquals( PersistenceKey.create( "logo" ), read.getPersistenceKey() );
    }

    /**
     * The older object form (the class name of SerializableImage with another serialVersionUID and only the raw data)
     * and the plain length-prefixed image data are read too.
     */
    @Test
    public void readsOlderForms() throws Exception
    {
        byte[] png = png();
        ByteArrayOutputStream old = new ByteArrayOutputStream();
        try( ObjectOutputStream oos = new ObjectOutputStream( old ) )
        {
            oos.writeObject( new SerializableImagePre22( png ) );
        }
        String oldName = SerializableImagePre22.class.getName();
        String name = SerializableImage.class.getName();
        // ISO-8859-1 maps each byte to one char and back, so only the replaced class name changes.
        // The stream writes a name as a 2-byte length followed by the name, and "\0" plus the
        // length char matches that prefix when the name is shorter than 256 characters.
        byte[] stream = new String( old.toByteArray(), StandardCharsets.ISO_8859_1 )
                        .replace( "\0" + (char)oldName.length() + oldName, "\0" + (char)name.length() + name ).getBytes( StandardCharsets.ISO_8859_1 );
        SerializableImage read = new ImageSerializer().read( new ByteArrayInputStream( stream ) );
        assertSamePixels( read );
        assertEquals( "png", read.getOriginalFormat() );

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( raw );
        // writeInt writes the length as 4 big-endian bytes, and the PNG bytes follow.
        dos.writeInt( png.length );
        dos.write( png );
        assertSamePixels( new ImageSerializer().read( new ByteArrayInputStream( raw.toByteArray() ) ) );
    }
}
