/*
 * Encodes a 5×4 RGB image with one green pixel to PNG, reads the bytes back with ImageIO and
 * checks size and colour, once as is and once drawn at 10×8.
 */
package com.inet.graphics.encode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

public class PNGEncoderTest
{
    /**
     * The image as it is, and redrawn at twice its size.
     */
    @Test
    public void encodedImageOpensWithImageIO() throws Exception
    {
        BufferedImage img = new BufferedImage( 5, 4, BufferedImage.TYPE_INT_RGB );
        img.setRGB( 1, 2, 0x00FF00 );

        // The cast selects the overload that takes an Image.
        BufferedImage read = ImageIO.read( new ByteArrayInputStream( PNGEncoder.getPNGImageData( (Image)img ) ) );
        assertEquals( 5, read.getWidth() );
        // ImageIO gives ARGB values, so the opaque alpha FF precedes the green.
        assertEquals( 0xFF00FF00, read.getRGB( 1, 2 ) );

        read = ImageIO.read( new ByteArrayInputStream( PNGEncoder.getPNGImageData( img, 10, 8, null ) ) );
        assertEquals( 8, read.getHeight() );
        // At twice the size pixel (1,2) covers x 2..3 and y 4..5, so (3,5) is green while (0,0)
        // stays black.
        assertEquals( 0xFF00FF00, read.getRGB( 3, 5 ) );
        assertEquals( 0xFF000000, read.getRGB( 0, 0 ) );
    }
}
