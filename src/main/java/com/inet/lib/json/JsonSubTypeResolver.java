package com.inet.lib.json;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Chooses the sub class to create while parsing JSON data into a super class. Register it with
 * {@link Json#registerTypeResolver(Class, JsonSubTypeResolver)}.
 *
 * @param <T> the super class
 */
public interface JsonSubTypeResolver<T>
{

    /**
     * Choose the class to create from the fields read for it.
     *
     * @param stringFields the simple fields (strings, numbers, booleans, null) converted to the field types of the
     *            super class; keys are the JSON names
     * @param objectFields the other fields as JSON text, also simple fields that the super class lacks
     * @return the class to create, the super class or one of its sub classes
     */
    @Nonnull
    Class<? extends T> resolveType( @Nonnull Map<String, Object> stringFields, @Nonnull Map<String, Object> objectFields );
}
