package com.inet.cache.image;

import com.inet.cache.PersistenceKey;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The older serialized form of {@link SerializableImage} that held only the raw image data. {@link ImageSerializer}
 * reads such streams into this class and converts it.
 */
class SerializableImagePre22 implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Nonnull
    private final byte[]      rawData;

    /**
     * Creates a new instance.
     *
     * @param rawData the encoded image data
     */
    SerializableImagePre22( @Nonnull byte[] rawData )
    {
        this.rawData = rawData;
    }

    /**
     * Decode the image from the raw data.
     *
     * @return the image or null if no reader can decode it
     * @throws IOException if decoding fails
     */
    @Nullable
    BufferedImage getImage() throws IOException
    {
        return ImageIO.read( new ByteArrayInputStream( rawData ) );
    }

    /**
     * Get the encoded image data.
     *
     * @return the raw data
     */
    @Nonnull
    byte[] getRawData()
    {
        return rawData;
    }

    /**
     * The older form stored no key.
     *
     * @return null
     */
    @Nullable
    PersistenceKey getPersistenceKey()
    {
        return null;
    }

    /**
     * Get the format of the raw data, found by the image reader that can decode it, since the older form did not store
     * it.
     *
     * @return the format name, e.g. "png", or null if no reader knows the data
     * @throws IOException if reading fails
     */
    @Nullable
    String getOriginalFormat() throws IOException
    {
        try( ImageInputStream iis = ImageIO.createImageInputStream( new ByteArrayInputStream( rawData ) ) )
        {
            Iterator<ImageReader> readers = ImageIO.getImageReaders( iis );
            return readers.hasNext() ? readers.next().getFormatName() : null;
        }
    }
}
