package com.inet.lib.json;

import com.inet.annotations.InternalApi;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * This class is used to override the types that are used while parsing JSON data.
 * <p>
 * An instance can be passed to the fromJson methods of Json.
 * </p>
 */
@InternalApi
public class JsonTypeResolver {
    /** the defaul TypeResolver which is used when no other type resolver is forwarded to Json. */
    @Nonnull
    static final JsonTypeResolver DEFAULT_RESOLVER = new JsonTypeResolver();

    /**
     * This method is called every time a field is read in the json. The user can then override/decide the type of this
     * field. You can also add parameterized types using {@link JsonParameterizedType}.
     *
     * @param annotated the object that holds the field
     * @param field the field that is read
     * @return the new Type for this field
     */
    @Nonnull
    protected Type getGenericType(Object annotated, Field field) {
        // The default keeps the declared type, for example List<String> for a field declared that
        // way. An override can use annotated, the object being filled, to pick a narrower type.
        return field.getGenericType();
    }

    /**
     * This method is called every time a map value is read in the JSON. The user can then override/decide the type of
     * this value. You can also add parameterized types using {@link JsonParameterizedType}.
     *
     * @param key the key of the value
     * @param valueGenericType the value Type from the Map
     * @return the new Type for this value
     */
    @Nonnull
    protected Type getMapValueType(Object key, @Nonnull Type valueGenericType) {
        // The default returns the map's value type unchanged for every key.
        return valueGenericType;
    }

    /**
     * This method is called every time a value is read in the JSON. The user can then override/decide the type of this
     * value. You can also add parameterized types using {@link JsonParameterizedType} or create a special baked class if
     * needed.
     * 
     * @param annotated the value of the collection
     * @param valueGenericType the Type from the Collection
     * @return the new baked Type
     */
    @Nonnull
    protected Type getCollectionValueType(Collection<Object> annotated, @Nonnull Type valueGenericType) {
        // The default returns the collection's element type unchanged.
        return valueGenericType;
    }

    /**
     * This method is called every time a value is read in the JSON. The user can then override/decide the type of this
     * value. You can also add parameterized types using {@link JsonParameterizedType} or create a special baked class if
     * needed.
     * 
     * @param annotated the value of the Array
     * @param index the index of the value
     * @param valueGenericType the Type from the Array
     * @return the new baked Type
     */
    protected Type getArrayValueType(Object[] annotated, int index, Type valueGenericType) {
        // The default returns the array's component type unchanged. Unlike the other hooks, this
        // one carries no @Nonnull.
        return valueGenericType;
    }
}
