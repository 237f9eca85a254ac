package com.inet.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Writes and reads an {@link InetSerializable}. Implementations need a public constructor without arguments because
 * readers create them with <code>newInstance()</code> from the stored class name.
 *
 * @param <S> the type of the serializable object
 * @param <Z> the type of the serializer itself
 */
public interface InetSerializer<S extends InetSerializable<S, Z>, Z extends InetSerializer<S, Z>>
{
    /**
     * Serialize the object into an output stream.
     *
     * @param out the output stream, it is not closed
     * @param serializableInstance the object to serialize
     * @throws IOException Thrown in case of I/O errors
     */
    void write( @Nonnull OutputStream out, @Nonnull S serializableInstance ) throws IOException;

    /**
     * De-serialize the object from an input stream.
     *
     * @param in the input stream, it is not closed
     * @return the de-serialized object
     * @throws IOException Thrown in case of I/O errors
     */
    @Nonnull
    S read( @Nonnull InputStream in ) throws IOException;
}
