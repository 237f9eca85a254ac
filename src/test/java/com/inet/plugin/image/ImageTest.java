package com.inet.plugin.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.inet.plugin.image.PreviewGenerator.ImagePreview;

public class ImageTest
{
    /**
     * An image of the given size, its left half red and its right half blue, encoded in the given format.
     */
    private static byte[] drawn( int width, int height, String format ) throws IOException
    {
        BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = img.createGraphics();
        g.setColor( Color.RED );
        g.fillRect( 0, 0, width / 2, height );
        g.setColor( Color.BLUE );
        g.fillRect( width / 2, 0, width, height );
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( img, format, out );
        return out.toByteArray();
    }

    /**
     * Scaling down (1000x800) and up (40x30) gives a square PNG of the target size, the longer side fitted and the
     * shorter one centered between transparent strips; an image already of that size is re-encoded but not scaled, and
     * data that is no image gives null.
     */
    @Test
    public void imageScalerMakesSquareOfTargetSize() throws Exception
    {
        for( int[] size : new int[][] { { 1000, 800 }, { 40, 30 } } )
        {
            ImageScaler.ImageScalerResult result = ImageScaler.scale( new ByteArrayInputStream( drawn( size[0], size[1], "png" ) ), 100 );
            assertTrue( result.isScaled() );
            BufferedImage img = ImageIO.read( new ByteArrayInputStream( result.getImageData() ) );
            assertEquals( 100, img.getWidth() );
            assertEquals( 100, img.getHeight() );
            assertEquals( 0, img.getRGB( 50, 5 ) >>> 24 );
            assertEquals( 0xFFFF0000, img.getRGB( 20, 50 ) );
            assertEquals( 0xFF0000FF, img.getRGB( 80, 50 ) );
        }
        assertFalse( ImageScaler.scale( new ByteArrayInputStream( drawn( 100, 100, "png" ) ), 100 ).isScaled() );
        assertNull( ImageScaler.scale( new ByteArrayInputStream( "no image".getBytes() ), 100 ) );
    }

    /**
     * A large image gets a preview fitted into the target box, stored at twice that size; a small one only its fitted
     * size unless a preview is forced; data that is no image gives null.
     */
    @Test
    public void previewFitsTargetSize() throws Exception
    {
        byte[] large = drawn( 800, 400, "png" );
        ImagePreview preview = PreviewGenerator.generatePreviewImage( () -> new ByteArrayInputStream( large ), "png", 100 );
        assertEquals( 100, preview.getWidth() );
        assertEquals( 50, preview.getHeight() );
        BufferedImage img = ImageIO.read( new ByteArrayInputStream( preview.getData() ) );
        assertEquals( 200, img.getWidth() );
        assertEquals( 0xFFFF0000, img.getRGB( 50, 50 ) );

        byte[] small = drawn( 300, 150, "png" );
        preview = PreviewGenerator.generatePreviewImage( () -> new ByteArrayInputStream( small ), "png", 100 );
        assertEquals( 50, preview.getHeight() );
        assertFalse( preview.hasPreviewImage() );
        assertTrue( PreviewGenerator.generatePreviewImage( () -> new ByteArrayInputStream( small ), "png", 100, true ).hasPreviewImage() );

        assertNull( PreviewGenerator.generatePreviewImage( () -> new ByteArrayInputStream( "no image".getBytes() ), "png", 100 ) );
    }

    /**
     * A JPEG whose EXIF orientation is 6 (turned by 90 degrees clockwise) gets an upright preview: 800x400 becomes 50x100,
     * the former left (red) half on top.
     */
    @Test
    public void previewFollowsExifOrientation() throws Exception
    {
        byte[] jpeg = drawn( 800, 400, "jpeg" );
        byte[] exif = { (byte)0xFF, (byte)0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0 };
        // after SOI and the JFIF APP0 segment
        int pos = 4 + ((jpeg[4] & 0xFF) << 8 | (jpeg[5] & 0xFF));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write( jpeg, 0, pos );
        out.write( exif );
        out.write( jpeg, pos, jpeg.length - pos );
        byte[] data = out.toByteArray();

        ImagePreview preview = PreviewGenerator.generatePreviewImage( () -> new ByteArrayInputStream( data ), "png", 100 );
        assertEquals( 50, preview.getWidth() );
        assertEquals( 100, preview.getHeight() );
        BufferedImage img = ImageIO.read( new ByteArrayInputStream( preview.getData() ) );
        assertEquals( 200, img.getHeight() );
        Color top = new Color( img.getRGB( 50, 50 ) );
        Color bottom = new Color( img.getRGB( 50, 150 ) );
        assertTrue( top.getRed() > 200 && top.getBlue() < 50, top.toString() );
        assertTrue( bottom.getBlue() > 200 && bottom.getRed() < 50, bottom.toString() );
    }
}
