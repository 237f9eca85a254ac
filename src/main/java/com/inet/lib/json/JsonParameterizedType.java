package com.inet.lib.json;

import com.inet.annotations.InternalApi;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is used to save the genericTypes of a Field, e.g. the types of a Collection. It is used to save that
 * informations in fields of classes
 */
@InternalApi
public class JsonParameterizedType implements ParameterizedType {
    private final Type rawType;
    private final Type[] typeArguments;

    /**
     * create a new ParameterizedType generator
     *
     * @param rawType the Type of the Field or Class
     * @param typeArguments the genericTypes of this field or class
     */
    public JsonParameterizedType(Type rawType, Type... typeArguments) {
        // The array is kept as given, not copied. Changing it later changes this type's hash and
        // equality.
        this.rawType = rawType;
        this.typeArguments = typeArguments;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Type getRawType() {
        return rawType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Type @Nonnull [] getActualTypeArguments() {
        return typeArguments;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getOwnerType() {
        // There is never an owner type.
        return null;
    }

    /**
     * hashes this Type
     */
    @Override
    public int hashCode() {
        // rawType must not be null, or hashCode and equals throw a NullPointerException.
        return rawType.hashCode() + Arrays.hashCode(typeArguments);
    }

    /**
     * Checks if this Type is the same as the given Object
     */
    @Override
    public boolean equals(@Nullable Object o) {
        // The classes must match exactly, so this never equals a JDK ParameterizedType that
        // describes the same type.
        if (o == null || o.getClass() != getClass()) {
            return false;
        } else {
            JsonParameterizedType other = (JsonParameterizedType)o;
            return rawType.equals(other.rawType) && Arrays.equals(typeArguments, other.typeArguments);
        }
    }

    /**
     * creates a descriptive String
     */
    @Override
    @Nonnull
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("JsonParameterizedType: " + rawType.toString() + "<");
        for (int i = 0; i < typeArguments.length; i++) {
            ret.append(typeArguments[i].toString());
            if (i < typeArguments.length - 1) {
                ret.append(",");
            } else {
                ret.append(">");
            }
        }
        return ret.toString();
    }
}
