package com.inet.cache;

import javax.annotation.Nonnull;

/**
 * An object that is written to and read from a cache storage by its {@link InetSerializer}.
 *
 * @param <S> the type of the serializable object itself
 * @param <Z> the type of its serializer
 */
public interface InetSerializable<S extends InetSerializable<S, Z>, Z extends InetSerializer<S, Z>>
{
    /**
     * Get the serializer that writes and reads this object. Readers create the serializer again from its class name, so
     * the serializer class must have a public constructor without arguments.
     *
     * @return the serializer
     */
    @Nonnull
    Z getSerializer();
}
