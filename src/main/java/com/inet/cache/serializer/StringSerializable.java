package com.inet.cache.serializer;

import com.inet.cache.InetSerializable;

import javax.annotation.Nonnull;

/**
 * A {@link InetSerializable} that can Hold a String.
 */
public class StringSerializable implements InetSerializable<StringSerializable, StringSerializer> {

    /**
     * Never null once built through the public constructor. StringSerializer.write calls length()
     * on it.
     */
    @Nonnull
    private String value;

    /**
     * Gives serialization frameworks a no-argument constructor; leaves the value null.
     */
    private StringSerializable() {
        //for serialization only
    }

    /**
     * @param value The String to store.
     */
    public StringSerializable(@Nonnull String value) {
        this.value = value;
    }

    /**
     * The stored value.
     * @return the value that was provided on creation
     */
    public @Nonnull String getValue() {
        return value;
    }

    @Override
    public StringSerializer getSerializer() {
        // A new, stateless serializer is returned on every call.
        return new StringSerializer();
    }

}
