package com.inet.cache.serializer;

import com.inet.cache.InetSerializable;

import javax.annotation.Nonnull;

/**
 * A {@link InetSerializable} that uses a {@link JsonSerializer}.
 */
public class JsonSerializable implements InetSerializable<JsonSerializable, JsonSerializer> {

    /**
     * Must be non-null: JsonSerializer.write calls getClass() on it and records that class name
     * ahead of the JSON.
     */
    private Object value;

    /**
     * Gives serialization frameworks a no-argument constructor; leaves the value null.
     */
    private JsonSerializable() {
        //for serialization only
    }

    /**
     * @param value The value to store.
     */
    public JsonSerializable(@Nonnull Object value) {
        this.value = value;
    }

    /**
     * The stored value
     * @return the value that was provided on creation
     */
    public @Nonnull Object getValue() {
        return value;
    }

    @Override
    public JsonSerializer getSerializer() {
        // A new serializer is made on every call; the serializer holds no state.
        return new JsonSerializer();
    }

}
