package com.inet.cache.serializer;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializer;
import com.inet.lib.io.UTF8StreamReader;
import com.inet.lib.io.UTF8StreamWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * A {@link InetSerializer} that can de/serialize a string.
 */
@JsonData
public class StringSerializer implements InetSerializer<StringSerializable, StringSerializer> {

    /**
     * Serialize the object into an output stream
     *
     * @param out the output stream
     * @param serializableInstance the object to serialize
     * @throws IOException Thrown in case of I/O errors
     */
    @Override
    public void write(@Nonnull OutputStream out, StringSerializable serializableInstance) throws IOException {
        String value = serializableInstance.getValue();
        DataOutputStream dos = new DataOutputStream(out);
        // The prefix counts UTF-16 chars, not bytes. For "héllo" it is 5, while the UTF-8 text
        // that follows takes 6 bytes.
        dos.writeInt(value.length());
        // The count must reach `out` before the separate UTF-8 writer adds the text, or the two
        // could come out of order.
        dos.flush();
        new UTF8StreamWriter(out).write(value);
    }

    /**
     * De-serialize the object from an input stream
     *
     * @param in the input stream
     * @return the de-serialized object
     * @throws IOException any exception that occurred during reading
     */
    @Override
    public StringSerializable read(@Nonnull InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        // A negative count makes the array allocation throw NegativeArraySizeException.
        int len = dis.readInt();
        char[] newValue = new char[len];
        // Reads from the raw stream; the non-buffering DataInputStream has consumed only the 4
        // count bytes.
        new UTF8StreamReader(in).read(newValue);
        return new StringSerializable(new String(newValue));
    }

}
