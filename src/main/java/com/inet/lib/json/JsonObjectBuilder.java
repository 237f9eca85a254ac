package com.inet.lib.json;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class to save the progress of the building of a json object
 */
abstract class JsonObjectBuilder {

    @Nonnull
    final JsonTypeResolver typeResolver;

    /**
     * Null means a field the class lacks is an error. Entries are keyed by the object instance
     * being filled.
     */
    @Nullable
    private final Map<@Nonnull Object, @Nonnull Map<@Nonnull String, @Nullable Object>> extraFields;

    @Nonnull
    private final Function<@Nonnull Object, @Nonnull Object> valueMapper;

    /**
     * creates a new JsonObjectBuilder
     * 
     * @param extraFields the extraFields Map in which all extraFields will be put
     * @param typeResolver the TypeResolver used for field and value type resolving
     * @param valueMapper the value mapper , which can be used to replace a value
     */
    JsonObjectBuilder(@Nullable Map<Object, Map<String, Object>> extraFields, @Nonnull JsonTypeResolver typeResolver,
            @Nonnull Function<@Nonnull Object, @Nonnull Object> valueMapper) {
        this.extraFields = extraFields;
        this.typeResolver = typeResolver;
        this.valueMapper = valueMapper;
    }

    /**
     * The type to read for a field of an instance: the type from the type resolver, with the type variables of the read
     * class and its super classes replaced by the type arguments of the read type and of the super classes.
     *
     * @param type the read type, a class or a parameterized type
     * @param instance the instance that is filled
     * @param field the field
     * @return the type of the field's value
     */
    @Nonnull
    Type fieldType(@Nonnull Type type, @Nonnull Object instance, @Nonnull Field field) {
        Type fieldType = typeResolver.getGenericType(instance, field);
        // only the class that declares the field can give it type variables
        if( fieldType instanceof Class || field.getDeclaringClass().getTypeParameters().length == 0 ) {
            return fieldType;
        }
        Map<TypeVariable<?>, Type> variables = new HashMap<>();
        for( Class<?> raw = JsonParser.rawClass(type); raw != null; type = raw.getGenericSuperclass(), raw = raw.getSuperclass() ) {
            TypeVariable<?>[] parameters = raw.getTypeParameters();
            for( int i = 0; i < parameters.length && type instanceof ParameterizedType; i++ ) {
                variables.put(parameters[i], resolve(JsonParser.typeArgument(type, i), variables));
            }
        }
        return resolve(fieldType, variables);
    }

    /**
     * Replace the type variables in a type.
     *
     * @param type the type
     * @param variables the types of the known type variables
     * @return the type with the known type variables replaced
     */
    @Nonnull
    private static Type resolve(@Nonnull Type type, @Nonnull Map<TypeVariable<?>, Type> variables) {
        if( type instanceof TypeVariable ) {
            return variables.getOrDefault(type, type);
        }
        if( type instanceof ParameterizedType ) {
            Type[] arguments = ((ParameterizedType)type).getActualTypeArguments().clone();
            for( int i = 0; i < arguments.length; i++ ) {
                arguments[i] = resolve(arguments[i], variables);
            }
            return new JsonParameterizedType(((ParameterizedType)type).getRawType(), arguments);
        }
        return type;
    }

    /**
     * maps the value according to the ValueMapper
     * 
     * @param data Value which to replace
     * @return the new value
     */
    @Nonnull
    <T> T convert(@Nonnull T data) {
        // The unchecked cast assumes the mapper returns a value of the same type as data.
        return (T)valueMapper.apply(data);
    }

    /**
     * See {@link #putExtraField(Object, String, Object, boolean)}
     * 
     * @param obj instance of the class with the extra field to add
     * @param key field identifier
     * @throws JsonException if a field could not be identified. maybe instance does hot contain a field with the
     *             requested name
     * @throws IOException if a IO-error occurs
     * @see #putExtraField(Object, String, Object, boolean)
     */
    void putExtraField(@Nonnull Object obj, @Nonnull String key) throws JsonException, IOException {
        // With process set to true, the stored value is the one build() produces, not a given one.
        putExtraField(obj, key, null, true);
    }

    /**
     * For classes that have extra fields in stream are this extra fields saved in a Map so that if the instance with
     * this extra field is serialized will be this extra field also serialized.
     * 
     * @param obj instance of the class with the extra field to add
     * @param key field identifier
     * @param data the value of the extra field
     * @param process if the value should be built with {@link #build()} instead of using the given data
     * @throws JsonException if a field could not be identified. maybe instance does hot contain a field with the
     *             requested name
     * @throws IOException if a IO-error occurs
     */
    void putExtraField(@Nonnull Object obj, @Nonnull String key, @Nullable Object data, boolean process)
            throws JsonException, IOException {
        Map<Object, Map<String, Object>> extraFields = this.extraFields;
        // Without a map, a field the class lacks makes parsing fail.
        if (extraFields == null) {
            throw new JsonException("Field '" + key + "' not found in " + obj.getClass().getName() + ".");
        }
        // Each object gets its own field map, created on first use.
        Map<String, Object> fieldMap = extraFields.get(obj);
        if (fieldMap == null) {
            fieldMap = new HashMap<>();
            extraFields.put(obj, fieldMap);
        }
        if (process) {
            // build() runs before the put, so the builder's current state becomes the stored
            // value.
            data = build();
        }
        fieldMap.put(key, data);
    }

    /**
     * Generates the generated object
     * 
     * @return the generated object
     * @throws JsonException if the data is invalid
     * @throws IOException if an IO-error occurs
     */
    abstract Object build() throws JsonException, IOException;

    /**
     * This class is used to assign all gathered fields after the object was created
     */
    class FieldAssigner {

        /* for fields with simple types, they could be directly generated */
        HashMap<String, Object> stringFields = new HashMap<>();

        /* for fields with handled as Objects. They have to be JSON encoded and processed later */
        HashMap<String, Object> objectFields = new HashMap<>();

        /** wrapper that contains the metadata of the class that is generated */
        private ClassWrapper wrapper;

        /**
         * generates a new FieldAssigner
         * 
         * @param wrapper
         */
        FieldAssigner(@Nonnull ClassWrapper wrapper) {
            this.wrapper = wrapper;
        }

        /**
         * assignes all fields to the object and returns it
         * 
         * @return the object with all the fields
         * @throws IOException if an IOException occurs
         */
        @Nonnull
        Object build() throws IOException {
            // The type is resolved from all collected fields before an instance exists, so the
            // field lookups below use the chosen subtype.
            wrapper = ClassWrapper.getWrapper(wrapper.resolveType(stringFields, objectFields), null); // may be a subtype
            Object instance = wrapper.newInstance();
            // Simple fields are set before object fields. If both maps hold the same key, the
            // object field wins.
            assignFields(instance, stringFields.entrySet(), false);
            assignFields(instance, objectFields.entrySet(), true);
            return instance;
        }

        /**
         * assigns all fields from the given list to the given instance
         * 
         * @param instance the instance for which the fields should be set
         * @param fields the fields which shold be set
         * @param isObject if the fields contains object encoded as JSON
         * @throws IOException if an IOException occurrs
         */
        private void assignFields(@Nonnull Object instance, @Nonnull Set<Map.Entry<String, Object>> fields,
                boolean isObject) throws IOException {
            for( Map.Entry<String, Object> entry : fields ) {
                String key = entry.getKey();
                Field f = wrapper.getField(key);
                Object value = entry.getValue();
                // A name without a matching field goes to the extra fields in its string form. A
                // null becomes "null", and an object field keeps its JSON text.
                if( f == null ) {
                    putExtraField(instance, key, String.valueOf(value), false);
                    continue;
                }
                // The resolver receives the instance. When object fields are assigned, the simple
                // fields are already set on it.
                Type type = typeResolver.getGenericType(instance, f);
                // Object fields hold JSON text. Only an exact JsonParser re-parses it, with the
                // same extraFields and resolver; any other builder assigns the text as it is.
                if( isObject && JsonObjectBuilder.this.getClass() == JsonParser.class ) {
                    FastStringReader reader = new FastStringReader((String)value);
                    value = new JsonParser(reader, (Map)extraFields, typeResolver).readValue(type, null);
                }
                try {
                    f.set(instance, value);
                } catch( IllegalAccessException e ) {
                    // A field that cannot be set is reported on the error stream and left at its
                    // default; the remaining fields are still assigned.
                    e.printStackTrace(Json.getErrorStream()); // should not appear
                }
            }
        }
    }
}
