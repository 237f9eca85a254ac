package com.inet.graphics.encode;

import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.logging.LogManager;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * This class implements the PNG encoder.
 */
public class PNGEncoder
{

    /**
     * Create a byte array containing the image in PNG format
     *
     * @param img the image to encode
     * @return a byte array holding the image data or null if any error occurred.
     */
    public static byte[] getPNGImageData( Image img )
    {
        // With no observer, an image that is not fully loaded yet reports -1 for its width and
        // height.
        ImageObserver observer = null;
        return getPNGImageData( img, img.getWidth( observer ), img.getHeight( observer ), observer );
    }

    /**
     * Create a byte array containing the image in PNG format
     *
     * @param img the image to encode
     * @param imageWidth the width of the image
     * @param imageHeight the height of the image
     * @param _observer the observer used while reading the image
     * @return a byte array holding the image data or null if any error occurred.
     */
    public static byte[] getPNGImageData( Image img, int imageWidth, int imageHeight, ImageObserver _observer )
    {
        // Encode directly only when the requested size matches the image's own size and the image
        // is already a RenderedImage. Otherwise, or if direct encoding returns null, fall back to
        // redrawing.
        if( imageHeight == img.getHeight( _observer ) && imageWidth == img.getWidth( _observer ) )
        {
            if( img instanceof RenderedImage )
            {
                byte[] pngData = getPNGImageData( (RenderedImage)img );
                if( pngData != null )
                {
                    return pngData;
                }
            }
        }
        // Alpha is kept because the copy uses four bytes per pixel. drawImage scales the source to
        // imageWidth x imageHeight.
        BufferedImage bimg = new BufferedImage( imageWidth, imageHeight, BufferedImage.TYPE_4BYTE_ABGR );
        bimg.getGraphics().drawImage( img, 0, 0, imageWidth, imageHeight, _observer );
        bimg.flush();
        return getPNGImageData( (RenderedImage)bimg );
    }

    /**
     * Create a byte array containing the rendered image in PNG format
     *
     * @param renderedImg the image to encode
     * @return a byte array holding the image data or null if any error occurred.
     */
    public static byte[] getPNGImageData( RenderedImage renderedImg )
    {
        FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
        try
        {
            // ImageIO.write returns false when it finds no PNG writer for this image. The caller
            // sees that the same way as an I/O error: null.
            if( !ImageIO.write( renderedImg, "png", baos ) )
            {
                return null;
            }
        }
        catch( IOException e )
        {
            // I/O failures are logged only in debug mode. The caller learns of them only through
            // the null result.
            if( LogManager.getApplicationLogger().isDebug() )
            {
                LogManager.getApplicationLogger().debug( e );
            }
            return null;
        }

        return baos.toByteArray();
    }

}
