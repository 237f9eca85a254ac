package com.inet.lib.json;

import java.lang.reflect.Field;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decides while writing JSON which fields of an object are left out and which value is written for a field.
 */
public interface JsonWriterFilter
{

    /**
     * Whether the field of the object is left out.
     *
     * @param owner the object that is written
     * @param field the field
     * @return true to leave the field out
     */
    boolean isIgnoreField( @Nonnull Object owner, @Nonnull Field field );

    /**
     * The value to write for a field.
     *
     * @param owner the object that is written
     * @param field the field
     * @param value the value of the field
     * @return the value to write in its place
     */
    @Nullable
    Object filterValue( @Nonnull Object owner, @Nonnull Field field, @Nullable Object value );
}
