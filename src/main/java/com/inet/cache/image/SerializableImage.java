package com.inet.cache.image;

import com.inet.cache.InetSerializable;
import com.inet.cache.PersistenceKey;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * An image that can be stored in a cache. Only the raw image data (the encoded file), the key and the original format
 * are serialized; the decoded image is transient and is decoded again from the raw data when read.
 */
public class SerializableImage implements InetSerializable<SerializableImage, ImageSerializer>, Serializable
{
    private static final long serialVersionUID = 22L;

    @Nullable
    private transient BufferedImage image;

    @Nonnull
    private final byte[]            rawData;

    /**
     * The value of the persistence key; the key itself is not serializable.
     */
    @Nullable
    private final String            keyValue;

    @Nullable
    private final String            originalFormat;

    /**
     * Creates a new instance without key and format.
     *
     * @param image the decoded image
     * @param rawData the encoded image data
     */
    public SerializableImage( @Nullable BufferedImage image, @Nonnull byte[] rawData )
    {
        this( image, rawData, null, null );
    }

    /**
     * Creates a new instance.
     *
     * @param image the decoded image
     * @param rawData the encoded image data
     * @param key the key under which the image is persisted
     * @param originalFormat the format name of the raw data, e.g. "png"
     */
    public SerializableImage( @Nullable BufferedImage image, @Nonnull byte[] rawData, @Nullable PersistenceKey key, @Nullable String originalFormat )
    {
        this.image = image;
        this.rawData = rawData;
        this.keyValue = key == null ? null : key.keyValue();
        this.originalFormat = originalFormat;
    }

    /**
     * Get the decoded image.
     *
     * @return the image or null if the raw data could not be decoded
     */
    @Nullable
    public BufferedImage getImage()
    {
        return image;
    }

    /**
     * Get the encoded image data.
     *
     * @return the raw data
     */
    @Nonnull
    public byte[] getRawData()
    {
        return rawData;
    }

    /**
     * Get the key under which the image is persisted.
     *
     * @return the key or null if none was given
     */
    @Nullable
    public PersistenceKey getPersistenceKey()
    {
        return keyValue == null ? null : PersistenceKey.createFromDeserializedKey( keyValue );
    }

    /**
     * Get the format name of the raw data.
     *
     * @return the format, e.g. "png", or null if unknown
     */
    @Nullable
    public String getOriginalFormat()
    {
        return originalFormat;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public ImageSerializer getSerializer()
    {
        return new ImageSerializer();
    }

    /**
     * Reads the serialized fields and decodes the transient image from the raw data.
     *
     * @param in the stream
     * @throws IOException on read errors
     * @throws ClassNotFoundException if a class of the stream is missing
     */
    private void readObject( @Nonnull ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        image = ImageIO.read( new ByteArrayInputStream( rawData ) );
    }
}
