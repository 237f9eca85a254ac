package com.inet.cache.serializer;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializer;
import com.inet.classloader.LoaderUtils;
import com.inet.classloader.ObjectStreams;
import com.inet.error.ErrorCode;
import com.inet.lib.json.Json;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A {@link InetSerializer} that can de/serialize any object that can be serialized to JSON.
 */
@JsonData
public class JsonSerializer implements InetSerializer<JsonSerializable, JsonSerializer> {

    /**
     * Serialize the object into an output stream
     *
     * @param out the output stream
     * @param serializableInstance the object to serialize
     * @throws IOException Thrown in case of I/O errors
     */
    @Override
    public void write(OutputStream out, JsonSerializable serializableInstance) throws IOException {
        @Nonnull
        Object value = serializableInstance.getValue();
        Class<?> clazz = value.getClass();
        // Any Map implementation is written under the name of the Map interface. The reader then
        // asks the JSON library for a Map rather than for the concrete class.
        if (Map.class.isAssignableFrom(clazz)) {
            clazz = Map.class;
        } else if (List.class.isAssignableFrom(clazz)) {
            clazz = List.class;
        }
        DataOutputStream dos = new DataOutputStream(out);
        // Stream layout: the class name via writeUTF (2-byte length, then modified UTF-8, at most
        // 65535 bytes), then the JSON text. read() consumes the fields in this same order.
        dos.writeUTF(clazz.getName());
        Json json = new Json();
        json.toJson(value, dos);
        // Flushes the data stream's own output. The caller still owns the stream and closes it.
        dos.flush();
    }

    /**
     * De-serialize the object from an input stream
     *
     * @param in the input stream
     * @return the de-serialized object
     * @throws IOException any exception that occurred during reading
     */
    @Override
    public JsonSerializable read(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        String name = dis.readUTF();
        try {
            // The class cache is tried first. The class loader lookup runs only when the cache has
            // no entry for the name.
            Class<?> clazz = ObjectStreams.getClassFromCache(name);
            if (clazz == null) {
                clazz = LoaderUtils.classForName(name, null);
            }
            Json json = new Json();
            // The JSON is read from the raw stream. This works because DataInputStream does not
            // buffer, so `in` is positioned right after the class name.
            return new JsonSerializable(json.fromJson(in, clazz));
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is not declared by this method, so it is handed to
            // ErrorCode.throwAny instead of being wrapped in an IOException.
            throw (RuntimeException)ErrorCode.throwAny(e);
        }
    }

}
