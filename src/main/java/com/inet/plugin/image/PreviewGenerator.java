package com.inet.plugin.image;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A utility to generate preview images
 */
public class PreviewGenerator {

    /**
     * A preview image
     */
    public static class ImagePreview {

        /**
         * Null when only the dimensions were determined; writeTo and getData then throw
         * IllegalStateException, so check hasPreviewImage first.
         */
        private ByteArrayOutputStream previewData;

        private String type;

        /**
         * Width and height are the size fitted into the target box, not the pixel size of the
         * preview data, which can be twice as large.
         */
        private int width;

        private int height;

        /**
         * @param width the actual image width
         * @param height the actual image height
         * @param type the type of the preview
         * @param data the preview data
         */
        public ImagePreview( int width, int height, String type, ByteArrayOutputStream data ) {
            this.width = width;
            this.height = height;
            this.type = type;
            this.previewData = data;
        }

        /**
         * @return the actual image width
         */
        public int getWidth() {
            return width;
        }

        /**
         * @return the actual image height
         */
        public int getHeight() {
            return height;
        }

        /**
         * @return true if this image preview has a preview image
         */
        public boolean hasPreviewImage() {
            return previewData != null;
        }

        /**
         * Write the preview image data to the provided {@link OutputStream}
         * 
         * @param out the {@link OutputStream} where the preview data will be written to
         * @throws IOException if writing to the {@link OutputStream} failed
         */
        public void writeTo( OutputStream out ) throws IOException {
            if( previewData != null ) {
                previewData.writeTo( out );
            } else {
                throw new IllegalStateException( "There is no preview data to write. Check with hasPreview() first" );
            }
        }

        /**
         * @return the data of the preview image as byte array.
         */
        public byte[] getData() {
            if( previewData == null ) {
                throw new IllegalStateException( "There is no preview data to write. Check with hasPreview() first" );
            }
            // Each call returns a new copy of the buffered bytes.
            return previewData.toByteArray();
        }

        /**
         * @return the type of the preview image
         */
        public String getType() {
            return type;
        }
    }

    /**
     * Generate a preview for the image that is no larger than the provided target size.
     * 
     * @param imageDataSupplier the image data
     * @param type the type of the image to use for image generation
     * @param targetSize the target maximal size of the resulting image
     * @return an {@link ImagePreview} or null if the image could not be loaded
     * @throws IOException if an I/O error occurs
     * @see #generatePreviewImage(Supplier, String, int, boolean)
     */
    public static @Nullable ImagePreview generatePreviewImage( @Nonnull Supplier<InputStream> imageDataSupplier, @Nonnull String type, int targetSize )
            throws IOException {
        return generatePreviewImage( imageDataSupplier, type, targetSize, false );
    }

    /**
     * Generate a preview for the image that is no larger than the provided target size.
     * 
     * @param imageDataSupplier the image data
     * @param type the type of the image to use for image generation
     * @param targetSize the target maximal size of the resulting image
     * @param alwaysGeneratePreview generate the preview always, when false the preview is only generated for gif images or when the image is larger than four times the targetSize
     * @return an {@link ImagePreview} or null if the image could not be loaded
     * @throws IOException if an I/O error occurs
     */
    public static @Nullable ImagePreview generatePreviewImage( @Nonnull Supplier<InputStream> imageDataSupplier, @Nonnull String type, int targetSize, boolean alwaysGeneratePreview )
            throws IOException {
        BufferedImage bufferedImage = null;
        // -1 means no EXIF orientation was found; width and height stay -1 until some size is
        // known.
        int orientation = -1;
        int width = -1;
        int height = -1;
        // The supplier is called here and again for each fallback, so it must return a new stream
        // positioned at the start on every call; up to three streams may be opened.
        try(InputStream imageDataStream = imageDataSupplier.get()) {
            if (imageDataStream != null) {
                try(ImageInputStream iis = ImageIO.createImageInputStream(imageDataStream)) {
                    Iterator<ImageReader> imageReaders = ImageIO.getImageReaders( iis );
                    if( imageReaders.hasNext() ) {
                        ImageReader imageReader = imageReaders.next();
                        // try to read metadata
                        if( imageReader != null ) {
                            try {
                                imageReader.setInput( iis );
                                // Width and height are read before decoding, so they stay known even
                                // if read(0) fails.
                                if( imageReader.getNumImages( true ) > 0 ) {
                                    width = imageReader.getWidth( 0 );
                                    height = imageReader.getHeight( 0 );
                                    bufferedImage = imageReader.read( 0 );
                                }

                                // Any exception in this block, such as no image at index 0 or a failed
                                // decode, lands in the catch below; width, height and bufferedImage
                                // keep whatever was already set.
                                IIOMetadata metadata = imageReader.getImageMetadata( 0 );
                                if( metadata != null && metadata.isStandardMetadataFormatSupported()
                                        && Arrays.asList( metadata.getMetadataFormatNames() ).contains( "javax_imageio_jpeg_image_1.0" ) ) {
                                    // Orientation is only looked for in the JPEG native tree, whose
                                    // marker nodes carry the raw segment bytes as user objects.
                                    NodeList metaTree = metadata.getAsTree( "javax_imageio_jpeg_image_1.0" ).getChildNodes();
                                    for( int i = 0; i < metaTree.getLength(); i++ ) {
                                        Node node = metaTree.item( i );
                                        if( !"markerSequence".equals( node.getNodeName() ) ) {
                                            continue;
                                        }
                                        NodeList exifList = node.getChildNodes();
                                        for( int j = 0; j < exifList.getLength(); j++ ) {
                                            IIOMetadataNode childNode = (IIOMetadataNode)exifList.item( j );
                                            byte[] exifData = (byte[])childNode.getUserObject();
                                            if( exifData != null ) {
                                                // Data shorter than four bytes throws here, which also
                                                // leads to the marker-scan fallback.
                                                byte[] header = new byte[4];
                                                ByteBuffer wrap = ByteBuffer.wrap( exifData );
                                                wrap.get( header );
                                                if( "Exif".equals( new String( header ) ) ) {
                                                    orientation = parseExifOrientation( exifData );
                                                }
                                            }
                                            // Stops at the first EXIF segment that yields an
                                            // orientation.
                                            if( orientation != -1 ) {
                                                break;
                                            }
                                        }
                                        if( orientation != -1 ) {
                                            break;
                                        }
                                    }
                                }

                            } finally {
                                imageReader.dispose();
                            }
                        }
                    }
                } catch( Throwable t ) {
                    // could not read metadata, try exif parsing directly as fallback
                    try(DataInputStream exifIs = new DataInputStream( imageDataSupplier.get() )) {
                        // The data is reopened and its JPEG markers scanned directly; any failure
                        // there leaves orientation at -1.
                        orientation = readExifOrientation( exifIs );
                    } catch( Throwable e2 ) {
                        // ignore
                    }
                }
            }
        }
        // A known size is enough to accept the image without pixels; only when nothing was read is
        // a full ImageIO decode tried.
        if( bufferedImage != null || width >= 0 || height >= 0 ) {
            // metadata loaded so this image is OK, even if there is no bufferedImage for this image type
        } else {
            try(InputStream imageDataStream = imageDataSupplier.get()) {
                bufferedImage = ImageIO.read( imageDataStream );
            } catch( Throwable t ) {
                // ignore
            }
        }

        // create image for preview
        if( bufferedImage != null ) {
            width = bufferedImage.getWidth();
            height = bufferedImage.getHeight();
        }
        // Without positive dimensions the method ends by returning null.
        if( width > 0 && height > 0 ) {
            if( orientation != -1 ) {
                // orientations 5 to 8 are rotated by 90 degrees, so width and height are swapped
                switch( orientation ) {
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        int n = width;
                        width = height;
                        height = n;
                        break;
                }
            }
            // Decided on the oriented size before fitting: with target 100, an 800x400 image needs
            // a preview, a 300x300 one only if type is gif or alwaysGeneratePreview is set.
            boolean needsPreviewImage = width > targetSize * 4 || height > targetSize * 4;
            // Integer division happens before the cast: 800/100 gives 8, 150/100 gives 1.
            float reduceFactor = width > height ? (float)(width / targetSize) : height / targetSize;
            float aspect = (float)width / (float)height;
            // Fits into a targetSize box keeping the aspect ratio, rounding down. With target 100,
            // 800x400 becomes 100x50; 300x600 becomes 100x200, then 50x100.
            if( width > targetSize ) {
                width = targetSize;
                height = Math.max( 1, (int)Math.floor( width / aspect ) );
            }
            if( height > targetSize ) {
                height = targetSize;
                width = Math.max( 1, (int)Math.floor( height * aspect ) );
            }
            if( bufferedImage != null && (needsPreviewImage || "gif".equals( type ) || alwaysGeneratePreview) ) {
                int originalWidth = bufferedImage.getWidth();
                int originalHeight = bufferedImage.getHeight();
                // Captured before rotation because the rotated image may have another type; the
                // preview canvas uses this original type.
                int imageType = bufferedImage.getType();
                if( orientation != -1 ) {
                    AffineTransform transform = new AffineTransform();
                    switch( orientation ) {
                        case 2: // horizontal flip
                            // The last call is applied to points first, so x maps to originalWidth
                            // - x and the flipped image stays in positive coordinates.
                            transform.scale( -1.0, 1.0 );
                            transform.translate( -originalWidth, 0 );
                            break;
                        case 3: // 180
                            transform.translate( originalWidth, originalHeight );
                            transform.rotate( Math.PI );
                            break;

                        case 4: // vertical flip
                            transform.scale( 1.0, -1.0 );
                            transform.translate( 0, -originalHeight );
                            break;
                        case 5: // - PI/2 and flip x
                            transform.rotate( -Math.PI / 2 );
                            transform.scale( -1.0, 1.0 );
                            break;
                        case 6: // PI/2 and translate by height
                            // A point (x, y) maps to (originalHeight - y, x), so the result is
                            // originalHeight wide and originalWidth tall.
                            transform.translate( originalHeight, 0 );
                            transform.rotate( Math.PI / 2 );
                            break;
                        case 7: // 3*PI/2 and flip
                            transform.scale( -1.0, 1.0 );
                            transform.translate( -originalHeight, 0 );
                            transform.translate( 0, originalWidth );
                            transform.rotate( 3 * Math.PI / 2 );
                            break;
                        case 8: // 3*PI/2
                            transform.translate( 0, originalWidth );
                            transform.rotate( 3 * Math.PI / 2 );
                            break;
                    }
                    AffineTransformOp op = new AffineTransformOp( transform, AffineTransformOp.TYPE_BICUBIC );
                    // The op only supplies a destination sized for the transformed bounds; gray
                    // images keep their color model, others get a default one. The pixels are
                    // drawn through Graphics2D with the same transform.
                    BufferedImage destinationImage = op.createCompatibleDestImage( bufferedImage, bufferedImage.getType() == BufferedImage.TYPE_BYTE_GRAY ? bufferedImage.getColorModel() : null );
                    Graphics2D g2d = (Graphics2D)destinationImage.getGraphics();
                    g2d.setTransform( transform );
                    g2d.drawImage( bufferedImage, 0, 0, null );
                    g2d.dispose();
                    bufferedImage = destinationImage;
                }
                // With a reduce factor of 2 or more the preview gets twice the pixels: 800x400 at
                // target 100 is stored as 200x100 while the preview reports 100x50.
                int previewImageHeight = height * (reduceFactor >= 2 ? 2 : 1);
                int previewImageWidth = width * (reduceFactor >= 2 ? 2 : 1);
                Image previewImage = bufferedImage.getScaledInstance( previewImageWidth, previewImageHeight, Image.SCALE_AREA_AVERAGING );
                // BufferedImage cannot be constructed with TYPE_CUSTOM, so such sources are drawn
                // into an ARGB image.
                BufferedImage previewScaleImage = new BufferedImage( previewImageWidth, previewImageHeight, imageType == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : imageType );
                Graphics g = previewScaleImage.getGraphics();
                g.drawImage( previewImage, 0, 0, null );
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if( !ImageIO.write( previewScaleImage, type, out ) ) {
                    out = null;
                }
                return new ImagePreview( width, height, type, out );
            } else {
                // Images not selected for a preview, or with no decoded pixels, return only their
                // fitted dimensions.
                return new ImagePreview( width, height, type, null );
            }
        }

        return null;
    }

    /**
     * Reads two-byte values from the start of the stream until one equals the APP1 marker, giving
     * up after 100 reads with -1; the length read next decides how many bytes go to the parser.
     * Running out of data throws EOFException.
     */
    private static int readExifOrientation( DataInputStream is ) throws IOException {
        // max 100 headers until the exif block is in there.
        for( int i = 0; i < 100; i++ ) {
            int markerId = is.readUnsignedShort();
            if( markerId == 0xffe1 ) { // APP1 Segment
                int length = is.readUnsignedShort();
                byte[] exifData = is.readNBytes( length );
                return parseExifOrientation( exifData );
            }
        }
        return -1;
    }

    /**
     * Returns the orientation entry of the first IFD, or -1 for empty data or when the entry is
     * absent; malformed headers throw IllegalArgumentException.
     */
    private static int parseExifOrientation( byte[] exifData ) {
        if( exifData == null || exifData.length == 0 ) {
            return -1;
        }
        ByteBuffer exifBuffer = ByteBuffer.wrap( exifData );
        // Checks the EXIF header and the two zero bytes that follow it.
        if( exifBuffer.getInt() != 0x45786966 ) {
            throw new IllegalArgumentException( "Invalid EXIF Header!" );
        }
        if( exifBuffer.getShort() != 0x0000 ) {
            throw new IllegalArgumentException( "Invalid EXIF Header!" );
        }
        // Slicing makes position 0 the start of the TIFF header, which is what the IFD offset
        // below counts from.
        exifBuffer = exifBuffer.slice();
        // The two byte-order markers read the same in either order; the order set here applies to
        // every later read.
        switch( exifBuffer.getShort() ) {
            case 0x4d4d: // Motorola
                exifBuffer.order( ByteOrder.BIG_ENDIAN );
                break;
            case 0x4949: // Intel
                exifBuffer.order( ByteOrder.LITTLE_ENDIAN );
                break;
            default:
                throw new IllegalArgumentException( "Invalid byte order!" );

        }
        // Checks the TIFF magic number 42 in the byte order just set.
        if( exifBuffer.getShort() != 0x002A ) {
            throw new IllegalArgumentException( "Invalid TIFF Header!" );
        }
        exifBuffer.position( exifBuffer.getInt() );
        // The entry count is unsigned, so it is masked to avoid a negative loop bound.
        int exifCount = exifBuffer.getShort() & 0xFFFF;
        for( int i = 0; i < exifCount; i++ ) {
            // Each IFD entry is 12 bytes: tag, type, count and value. For the orientation tag the
            // type and count (6 bytes) are skipped and the value read; other entries skip their
            // remaining 10 bytes.
            if( exifBuffer.getShort() == 0x0112 ) {
                exifBuffer.position( exifBuffer.position() + 6 );
                return exifBuffer.getShort() & 0xFF;
            }
            exifBuffer.position( exifBuffer.position() + 10 );
        }
        return -1;
    }
}
