/*
 * Scales decoded image data to a square PNG of targetSize pixels in up to three passes. First it
 * halves the image while both sides stay at least twice the target. If both sides are below the
 * target, it then enlarges the image once with bicubic interpolation. A final bilinear pass fits
 * the longer side to the target and centers the image on a transparent square. The result holds
 * the PNG bytes and a flag telling whether the source size differed from the target.
 */
package com.inet.plugin.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Scale an image to match the desired size.
 */
public class ImageScaler {

    /**
     * Result of the image scaler.
     */
    public static class ImageScalerResult {

        /**
         * PNG bytes produced by scale.
         */
        private byte[] scaledData;

        /**
         * Computed from the source dimensions before any pass, so it is false only when the source
         * was already targetSize by targetSize.
         */
        private boolean scaled;

        /**
         * @param scaledData the data
         * @param scaled true if the data was converted
         */
        public ImageScalerResult( byte[] scaledData, boolean scaled ) {
            this.scaledData = scaledData;
            this.scaled = scaled;
        }

        /**
         * @return data as PNG
         */
        public byte[] getImageData() {
            return scaledData;
        }

        /**
         * @return true if the data was converted
         */
        public boolean isScaled() {
            return scaled;
        }
    }

    /**
     * Scale an image to the desired size.
     * 
     * @param imageStream the source image data
     * @param targetSize a positive integer of the desired target size
     * @return the scaled image data as PNG
     * @throws IOException if an I/O error occurs (malformed data, network issues, ...)
     */
    public static ImageScalerResult scale( InputStream imageStream, int targetSize ) throws IOException {
        // ImageIO.read yields null when no registered reader recognizes the data, and scale passes
        // that on as a null result instead of throwing.
        BufferedImage cropImage = ImageIO.read( imageStream );
        if( cropImage == null ) {
            return null;
        }
        int origW = cropImage.getWidth();
        int origH = cropImage.getHeight();
        boolean changed = targetSize != origW || targetSize != origH;
        // scale down by half while our image is bigger than the target image
        while( origW / 2 >= targetSize && origH / 2 >= targetSize ) {
            origW /= 2;
            origH /= 2;
            BufferedImage scaledImage = new BufferedImage( origW, origH, BufferedImage.TYPE_INT_ARGB );
            Graphics2D graphics2D = (Graphics2D)scaledImage.getGraphics();
            graphics2D.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            graphics2D.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
            graphics2D.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            graphics2D.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
            graphics2D.drawImage( cropImage, 0, 0, origW, origH, 0, 0, cropImage.getWidth(), cropImage.getHeight(), null );
            graphics2D.dispose();
            cropImage = scaledImage;
        }
        // Reached only when both sides are under the target, for example 40x30 with target 64. The
        // longer side is enlarged to eight times the target, giving 512x384 here, so the final
        // pass only has to shrink.
        if( origW < targetSize && origH < targetSize ) {
            // scale up in one step
            int innerTarget = targetSize * 8;
            int resizeW = innerTarget;
            int resizeH = innerTarget;
            if( origW > origH ) {
                double ratio = (double)origW / origH;
                resizeW = innerTarget;
                resizeH = (int)Math.round( resizeW / ratio );
            } else {
                double ratio = (double)origH / origW;
                resizeH = innerTarget;
                resizeW = (int)Math.round( resizeH / ratio );
            }
            BufferedImage scaledImage = new BufferedImage( resizeW, resizeH, BufferedImage.TYPE_INT_ARGB );
            Graphics2D graphics2D = (Graphics2D)scaledImage.getGraphics();
            graphics2D.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            graphics2D.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
            graphics2D.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            graphics2D.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
            // The source rectangle is the whole current image, which is origW by origH at this
            // point.
            graphics2D.drawImage( cropImage, 0, 0, resizeW, resizeH, 0, 0, origW, origH, null );
            graphics2D.dispose();
            cropImage = scaledImage;
            origW = resizeW;
            origH = resizeH;
        }
        // Runs whenever the image is not yet exactly targetSize square, whether after halving or
        // after enlarging. Example: 150x100 with target 64 has ratio 1.5, so drawW is 64 and drawH
        // is round(42.67) = 43. With y = (64 - 43) / 2 = 10, the image is drawn from (0,10) to
        // (64,53). A square source takes the else branch with ratio 1 and fills the whole canvas.
        if( origW != targetSize || origH != targetSize ) {
            // scale fine and make the image square if needed
            int resizeW = targetSize;
            int resizeH = targetSize;
            int drawW = targetSize;
            int drawH = targetSize;
            int x = 0;
            int y = 0;
            if( origW > origH ) {
                double ratio = (double)origW / origH;
                drawW = targetSize;
                drawH = (int)Math.round( drawW / ratio );
                x = 0;
                y = (targetSize - drawH) / 2;
            } else {
                double ratio = (double)origH / origW;
                drawH = targetSize;
                drawW = (int)Math.round( drawH / ratio );
                y = 0;
                x = (targetSize - drawW) / 2;
            }
            // The ARGB canvas starts transparent, so the bands beside a non-square image stay
            // transparent in the PNG.
            BufferedImage scaledImage = new BufferedImage( resizeW, resizeH, BufferedImage.TYPE_INT_ARGB );
            Graphics2D graphics2D = (Graphics2D)scaledImage.getGraphics();
            graphics2D.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            graphics2D.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
            graphics2D.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            graphics2D.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
            graphics2D.drawImage( cropImage, x, y, x + drawW, y + drawH, 0, 0, origW, origH, null );
            graphics2D.dispose();
            cropImage = scaledImage;
            origW = resizeW;
            origH = resizeH;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The image is encoded to memory as PNG. The scaled flag reflects only the size check made
        // before any pass.
        ImageIO.write( cropImage, "PNG", baos );
        return new ImageScalerResult( baos.toByteArray(), changed );
    }

}
