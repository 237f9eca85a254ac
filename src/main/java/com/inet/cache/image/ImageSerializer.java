/*
 * Stores an image with Java object serialization and reads it back with fallbacks. Reading first
 * tries an object stream whose class-descriptor hook swaps in a local descriptor when serial
 * version UIDs differ. In that hook, a one-field SerializableImage descriptor maps to
 * SerializableImagePre22, whose result is then converted to the current class. If object reading
 * fails and the stream supports mark, it rewinds and reads an older layout: an int length followed
 * by encoded image bytes decoded by ImageIO. When both paths fail, the error from the object
 * stream is the one rethrown.
 */
package com.inet.cache.image;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializer;
import com.inet.classloader.LoaderUtils;
import com.inet.logging.LogManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * {@link InetSerializer} for the {@link SerializableImage} value class.
 */
@JsonData
public class ImageSerializer implements InetSerializer<SerializableImage, ImageSerializer>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( OutputStream out, SerializableImage toEncode ) throws IOException
    {
        // Each call creates a new object stream and so writes its own stream header, which the
        // ObjectInputStream created in read expects to find. Flushing without closing leaves the
        // caller's stream open.
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);
        objectOutputStream.writeObject( toEncode );
        objectOutputStream.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SerializableImage read( InputStream in ) throws IOException
    {
        if( in.markSupported() )
        {
            // An unlimited read limit lets reset rewind past everything the object stream consumed
            // before failing.
            in.mark( Integer.MAX_VALUE );
        }
        try
        {
            Object object = new ClassResolvingObjectInputStream( in ).readObject();
            // Data read through the Pre22 descriptor is copied field by field into the current
            // SerializableImage class.
            if( object instanceof SerializableImagePre22 )
            {
                SerializableImagePre22 sImagePre22 = (SerializableImagePre22)object;
                object = new SerializableImage( sImagePre22.getImage(), sImagePre22.getRawData(), sImagePre22.getPersistenceKey(),
                                                sImagePre22.getOriginalFormat() );
            }
            return (SerializableImage)object;
        }
        catch( Throwable oie )
        {
            // Without mark there is no way to rewind for the length-prefixed fallback, so the
            // failure is wrapped and thrown.
            if( !in.markSupported() )
            {
                LogManager.getApplicationLogger().debug( "Failed to deserialize legacy Image since the input stream does not support mark." );
                throw new IOException( oie );
            }
            try
            {
                in.reset();
                DataInputStream dis = new DataInputStream( in );
                // Fallback layout: a 4-byte length, then that many bytes of encoded image data,
                // which are kept as raw data next to the decoded image.
                int len = dis.readInt();
                byte[] imgData = new byte[len];
                dis.readFully( imgData, 0, len );
                BufferedImage image = ImageIO.read( new MemoryCacheImageInputStream( new ByteArrayInputStream( imgData ) ) );
                return new SerializableImage( image, imgData );
            }
            catch( Throwable wie )
            {
                // report the failure of the object stream
                if( oie instanceof RuntimeException )
                {
                    // Rethrows the first failure with its type unchanged, so callers see the
                    // object-stream error instead of the fallback's.
                    throw (RuntimeException)oie;
                }
                else if( oie instanceof Error )
                {
                    throw (Error)oie;
                }
                else if( oie instanceof IOException )
                {
                    throw (IOException)oie;
                }
                else
                {
                    // Checked throwables other than IOException, such as ClassNotFoundException,
                    // are wrapped to fit the signature.
                    throw new IOException( oie );
                }
            }
        }
    }

    private static class ClassResolvingObjectInputStream extends ObjectInputStream
    {

        public ClassResolvingObjectInputStream( InputStream in ) throws IOException
        {
            super( in );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException
        {
            // Takes the descriptor from the stream and may replace it before the object is read.
            ObjectStreamClass desc = super.readClassDescriptor();
            Class<?> localClass; // the class in the local JVM that this descriptor represents.
            try
            {
                localClass = LoaderUtils.classForName( desc.getName(), null );
            }
            catch( ClassNotFoundException e )
            {
                LogManager.getApplicationLogger().debug( "ImageSerializer: No local class for " + desc.getName() );
                // When no local class exists, the stream's own descriptor is returned unchanged.
                return desc;
            }
            // lookup returns null for a class that is not serializable; the stream's descriptor is
            // then kept.
            ObjectStreamClass localDesc = ObjectStreamClass.lookup( localClass );
            if( localDesc != null )
            {
                final long localSUID = localDesc.getSerialVersionUID();
                if( desc.getSerialVersionUID() != localSUID )
                {
                    // A SerializableImage descriptor with exactly one field is read through the
                    // SerializableImagePre22 layout.
                    if( localClass == SerializableImage.class && desc.getFields().length == 1 )
                    {
                        desc = ObjectStreamClass.lookup( SerializableImagePre22.class );
                    }
                    else
                    {
                        // With the local descriptor, the UIDs match and the fields are read
                        // following the local class layout.
                        desc = localDesc;
                    }
                }
            }
            return desc;
        }
    }
}
