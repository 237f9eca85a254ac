package com.inet.lib.json;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.UTF8StreamReader;
import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * JSON parser and writer without external library.
 *
 * <p>
 * This API provide methods to:
 * </p>
 * <ul>
 * <li>Parse a JSON string to java objects
 * <li>Get a JSON compatible string from java objects
 * </ul>
 */
@InternalApi
public class Json {
    /** NULL map for use as Json.fromJson(data, clazz, ...) to get no extraFields */
    public static final Map<Object, Map<String, String>> NULL_MAP = new HashMap() {
        // Helper that receives every put and drops it; returning null tells callers there was no
        // previous value.
        public Map<String, String> putNullValue(@Nullable Object key, @Nullable Map<String, String> value) {
            return null;
        }

        // Bulk puts are dropped as well, so the map stays empty and get always returns null.
        @Override
        public void putAll(@Nonnull @SuppressWarnings("hiding") Map m) {
            // ignore
        }

        // Every put ends here and nothing is stored. Passing NULL_MAP as extraFields silently
        // drops unknown fields, while passing null makes putExtraField throw "Field ... not
        // found". The cast checks only that value is a Map, not its key or value types.
        @Override
        public Object put(@Nullable Object key, @Nullable Object value) {
            return putNullValue(key, (Map<String, String>)value);
        }
    };

    /** The UTF8 charset. */
    public static final Charset UTF8 = Charset.forName("UTF8");

    /**
     * Parse JSON data from the given UTF8 encoded bytes.
     *
     * @return the parsed data
     */
    @Nonnull
    public <T> T fromJson(byte @Nonnull [] jsonData, @Nonnull Class<T> dataType) {
        try {
            // With two nulls, Java picks the fixed-arity fromJson(InputStream, Type, Map,
            // JsonTypeResolver) over the varargs overload. No extra-field map is used, so an
            // unknown field in the data makes parsing fail.
            return fromJson(new FastByteArrayInputStream(jsonData), dataType, null, null);
        } catch (Exception e) {
            // Any failure, including an IOException from the stream, leaves as a JsonException, so
            // this overload declares no checked exception.
            throw JsonException.create(e);
        }
    }

    /**
     * Parse JSON data from the given UTF8 encoded bytes.
     *
     * @param genericDatatypes list of datatypes who are used in place of the generics
     * @return the parsed data
     */
    public <T> T fromJson(byte @Nonnull [] jsonData, @Nonnull Class<T> dataType, Type... genericDatatypes) {
        try {
            // This goes down the varargs path; a null or empty genericDatatypes parses straight
            // into dataType.
            return fromJson(new FastByteArrayInputStream(jsonData), dataType, genericDatatypes);
        } catch (Exception e) {
            throw JsonException.create(e);
        }
    }

    /**
     * @see Json#fromJson(InputStream, Class, java.lang.reflect.Type...).
     */
    @Nonnull
    public <T> T fromJson(@Nonnull InputStream in, @Nonnull Class<T> type) throws IOException {
        // The overload is chosen as for the byte array: null extraFields and the default resolver.
        return fromJson(in, type, null, null);
    }

    /**
     * Parse JSON data from the given InputStream. It requires UTF8 encoded data.
     * <p>
     * </p>
     * If a {@link JsonTypeResolver} is required to parse the data then you could use
     * {@link #fromJson(InputStream, Type, Map, JsonTypeResolver)}.
     *
     * @param <T>
     * @param datatype the java data type to return, if datatype is a class then fields under Object.class work, if it a
     *            generic then only Object.class types from the generic.
     * @param in is the of the JSON data block from inside the input-stream, the stream is not closed. Maybe the stream
     *            contains more data after the JSON data block.
     * @param genericDatatypes list of datatypes who are used in place of the generics
     * @return the data element from the {@link #toJson(Object)} call
     * @see #toJson(Object)
     */
    @Nonnull
    public <T> T fromJson(@Nonnull InputStream in, @Nonnull Class<T> datatype, Type... genericDatatypes) {
        try {
            // The stream is decoded as UTF-8 and is not closed here.
            return fromJson(new UTF8StreamReader(in), datatype, genericDatatypes);
        } catch (Exception e) {
            throw JsonException.create(e);
        }
    }

    /**
     * see {@link #fromJson(InputStream, Class, Type...)}.
     */
    @Nonnull
    public <T> T fromJson(@Nonnull InputStream in, @Nonnull Class<T> type, JsonTypeResolver subTypeResolver)
            throws IOException {
        return fromJson(in, type, null, subTypeResolver);
    }

    /**
     * With this you can enable that when reading according fields child type informations are added to the corresponding
     * class and its field types.
     *
     * @param in is the of the JSON data block from inside the input-stream, the stream is not closed. Maybe the stream
     *            contains more data after the JSON data block.
     * @param genericDatatype the java data type to return, if datatype is a class hierarchy then fields over Object.class
     *            work, if it a generic then only Object.class types from the generic.
     * @param extraFields allows to read not defined class fields
     * @param subTypeResolver object that allows to set field specialisation from the real data type.
     * @return The parsed data, which may contain Map, List and other native types.
     */
    @Nonnull
    public <T> T fromJson(@Nonnull InputStream in, @Nonnull Type genericDatatype,
            Map<Object, Map<String, String>> extraFields, JsonTypeResolver subTypeResolver) throws IOException {
        // A null subTypeResolver is replaced by the default resolver in fromJsonNullable.
        return fromJson(new UTF8StreamReader(in), genericDatatype, extraFields, subTypeResolver);
    }

    /**
     * @see #fromJson(Reader, Class, java.lang.reflect.Type...).
     */
    @Nonnull
    public <T> T fromJson(@Nonnull String jsonData, @Nonnull Class<T> datatype) {
        // The casts keep the two nulls bound to the Map and JsonTypeResolver parameters.
        return fromJson(jsonData, datatype, (Map<Object, Map<String, String>>)null, (JsonTypeResolver)null);
    }

    /**
     * Parse JSON data from the given UTF8 encoded String.
     * <p>
     * </p>
     * <b>Note: this ignores data after the JSON data block.</b>
     *
     * @param <T>
     * @param datatype the java data type to return, if datatype is a class then fields under Object.class work, if it a
     *            generic then only Object.class types from the generic.
     * @param jsonData the UTF8 encoded JSON data block
     * @return the data element from the {@link #toJson(Object)} call
     * @see #toJson(Object)
     */
    @Nonnull
    public <T> T fromJson(@Nonnull String jsonData, @Nonnull Class<T> datatype, JsonTypeResolver subTypeResolver) {
        return fromJson(jsonData, datatype, (Map<Object, Map<String, String>>)null, subTypeResolver);
    }

    /**
     * @see #fromJson(Reader, Type).
     */
    @Nonnull
    public <T> T fromJson(@Nonnull String jsonData, @Nonnull Type generic) {
        return fromJson(jsonData, generic, null);
    }

    /**
     * @see #fromJson(Reader, Type).
     */
    @Nonnull
    public <T> T fromJson(@Nonnull String jsonData, @Nonnull Type generic,
            @Nullable Map<Object, Map<String, String>> extraFields) {
        return fromJson(jsonData, generic, extraFields, null);
    }

    /**
     * @see #fromJson(Reader, Type, Map, JsonTypeResolver)
     */
    @Nonnull
    public <T> T fromJson(@Nonnull String jsonData, @Nonnull Type datatype,
                          @Nullable Map<Object, Map<String, String>> extraFields, JsonTypeResolver subTypeResolver) {
        // Declared outside the try so the catch can read how far parsing got; it stays null only
        // if creating the reader fails.
        FastStringReader reader = null;
        try {
            reader = new FastStringReader(jsonData);
            return fromJson(reader, datatype, extraFields, subTypeResolver);
        } catch (Exception e) {
            JsonException exception = JsonException.create(e);
            if (reader != null) {
                // The index of the last consumed character is reported as the error position, with
                // up to 30 characters on each side. For index 100 in a 110-character string the
                // excerpt is jsonData.substring(70, 110). When nothing was read, index is -1 and
                // the excerpt starts at 0.
                int index = reader.getIndexPosition() - 1;
                int from = Math.max(0, index - 30);
                int to = Math.min(index + 30, jsonData.length());
                String surround = jsonData.substring(from, to);
                // The position note is attached as a suppressed exception, so the original cause
                // stays the primary error.
                exception.addSuppressed(new JsonException(
                        "Syntax error in JSON data at position " + index + ". Nearby excerpt: " + surround));
            }
            throw exception;
        }
    }

    /**
     * Parse JSON data from the given character-Reader.
     * <p>
     * </p>
     * <b>Note: this ignores data after the JSON data block.</b><br>
     *
     * @param <T>
     * @param datatype the java data type to return, if datatype is a class then fields under Object.class work, if it a
     *            generic then only Object.class types from the generic.
     * @param jsonData the UTF8 decoded JSON data block from the {@link #toJson(Object)} call.
     * @return the data element from the {@link #toJson(Object)} call
     * @throws IOException
     * @see #toJson(Object)
     */
    @Nonnull
    public <T> T fromJson(@Nonnull Reader jsonData, @Nonnull Class<T> datatype) throws IOException {
        return fromJson(jsonData, datatype, null, null);
    }

    /**
     * @see #fromJson(Reader, Class).
     */
    @Nonnull
    public <T> T fromJson(@Nonnull Reader jsonData, @Nonnull Class<T> datatype, JsonTypeResolver subTypeResolver)
            throws IOException {
        return fromJson(jsonData, datatype, (Map<Object, Map<String, String>>)null, subTypeResolver);
    }

    /**
     * @see #fromJson(Reader, Type).
     */
    @Nonnull
    public <T> T fromJson(@Nonnull Reader jsonData, @Nonnull Class<T> datatype,
            @Nullable Map<Object, Map<String, String>> extraFields) throws IOException {
        return fromJson(jsonData, datatype, extraFields, null);
    }

    /**
     * @see #fromJson(Reader, Class)
     */
    @Nonnull
    public <T> T fromJson(@Nonnull Reader jsonData, @Nonnull Type datatype) throws IOException {
        return fromJson(jsonData, datatype, (JsonTypeResolver)null);
    }

    /**
     * @see #fromJson(Reader, Type)
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    public <T> T fromJson(@Nonnull Reader jsonData, @Nonnull Type datatype, JsonTypeResolver subTypeResolver)
            throws IOException {
        return (T)fromJson(jsonData, datatype, (Map<Object, Map<String, String>>)null, subTypeResolver);
    }

    /**
     * @see #fromJson(Reader, Type).
     */
    @Nonnull
    public <T> T fromJson(@Nonnull Reader jsonData, @Nonnull Type genericDatatype,
            Map<Object, Map<String, String>> extraFields) throws IOException {
        return fromJson(jsonData, genericDatatype, extraFields, null);
    }

    /**
     * With this you can enable that when reading according fields child type informations are added to the fields
     * class.
     *
     * @param jsonData the UTF8 decoded JSON data block from the {@link #toJson(Object)} call.
     * @param genericDatatype the java data type to return, if datatype is a class hierarchy then fields over Object.class
     *            work, if it a generic then only Object.class types from the generic.
     * @param extraFields allows to read not defined class fields
     * @param subTypeResolver object that allows to set field specialisation from the real data type.
     * @return The parsed data, which may contain Map, List and other native types.
     */
    @Nonnull
    public <T> T fromJson(@Nonnull Reader jsonData, @Nonnull Type genericDatatype,
            Map<Object, Map<String, String>> extraFields, JsonTypeResolver subTypeResolver) throws IOException {
        try {
            Object obj = fromJsonNullable(jsonData, genericDatatype, extraFields, subTypeResolver);
            // A top-level JSON null is rejected here instead of being returned.
            if (obj == null) {
                throw new JsonException(JSON_DATA_PRODUCES_NULL_VALUE);
            } else {
                @SuppressWarnings("unchecked")
                T ret = (T)obj;
                return ret;
            }
        } catch (IOException e) {
            // An IOException passes through unwrapped; every other failure becomes a
            // JsonException.
            throw e;
        } catch (Exception e) {
            throw JsonException.create(e);
        }
    }

    /** The message as possible cause for an unexpected null object. */
    public static final String JSON_DATA_PRODUCES_NULL_VALUE = "JSON data produces NULL value";

    /**
     * Parse JSON data from the given Reader like {@link #fromJson(Reader, Type, Map, JsonTypeResolver)} but returns null
     * if the data is null.
     *
     * @deprecated don't use
     */
    @Nullable
    @Deprecated
    public <T> T fromJsonNullable(@Nonnull Reader jsonData, @Nonnull Type genericDatatype,
            Map<Object, Map<String, String>> extraFields, JsonTypeResolver subTypeResolver) throws IOException {
        try {
            if (subTypeResolver == null) {
                // The default resolver returns the declared field, map, collection and array types
                // unchanged.
                subTypeResolver = JsonTypeResolver.DEFAULT_RESOLVER;
            }
            JsonParser reader = new JsonParser(jsonData, extraFields, subTypeResolver);
            // The cast is unchecked; a result that is not a T fails only where the caller uses it.
            return (T)reader.readValue(genericDatatype, null);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw JsonException.create(e);
        }
    }

    /**
     * @see #fromJson(String, Map, Class, Type...).
     */
    @Nonnull
    public <T> T fromJson(@Nonnull String jsonData, @Nonnull Class<T> datatype, Type... datatypes) {
        // Null extraFields here means unknown fields make parsing fail.
        return fromJson(jsonData, null, datatype, datatypes);
    }

    /**
     * Parse JSON data from the given UTF8 coded block.
     *
     * <p>
     * <b>Note: this ignors data after the JSON data block.</b>
     * </p>
     *
     * @param <T>
     * @param extraFields
     * @param datatype the java data type to return, if datatype is a class then fields under Object.class work, if it a
     *            generic then only Object.class types from the generic.
     * @param datatypes generic datatypes
     * @param jsonData - UTF8 data block
     * @return the data element from the {@link #toJson(Object)} call
     */
    @Nonnull
    public <T> T fromJson(@Nonnull String jsonData, @Nullable Map<Object, Map<String, String>> extraFields,
                          @Nonnull Class<T> datatype, Type... datatypes) {
        try {
            // Unlike fromJson(String, Type, Map, JsonTypeResolver), no position excerpt is added
            // on failure.
            return fromJson(new FastStringReader(jsonData), extraFields, datatype, datatypes);
        } catch (Exception e) {
            throw JsonException.create(e);
        }
    }

    /**
     * @see #fromJson(String, Map, Class, Type...).
     */
    @Nonnull
    public <T> T fromJson(@Nonnull Reader jsonData, @Nonnull Class<T> datatype, Type... datatypes) throws IOException {
        return fromJson(jsonData, null, datatype, datatypes);
    }

    /**
     * @see #fromJson(String, Map, Class, Type...).
     */
    @Nonnull
    public <T> T fromJson(@Nonnull Reader jsonData, Map<Object, Map<String, String>> extraFields,
                          @Nonnull Class<T> datatype, Type... datatypes)
            throws IOException {
        try {
            Type toParse;
            // Without generic arguments the class itself is the target type. With them, for
            // example List.class and String.class, the data is read as List<String>.
            if (datatypes == null || datatypes.length == 0) {
                toParse = datatype;
            } else {
                toParse = new JsonParameterizedType(datatype, datatypes);
            }
            // This path always uses the default resolver; no other resolver can be passed in.
            JsonParser reader = new JsonParser(jsonData, extraFields, JsonTypeResolver.DEFAULT_RESOLVER);
            Object obj = reader.readValue(toParse, null);
            if (obj == null) {
                throw new JsonException(JSON_DATA_PRODUCES_NULL_VALUE);
            } else {
                return (T)obj;
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw JsonException.create(e);
        }
    }

    /**
     * Parse several JSON values from the given Reader, one for each of the given datatypes.
     *
     * @param json is the source that gets parsed
     * @param datatypes is a array that represents the the expected datatype for each JSON value in the source.
     * @return the data elements in an array
     */
    ///CLOVER:OFF
    public Object[] fromJson(@Nonnull Reader json, @Nonnull Type @Nonnull [] datatypes) throws IOException {
        try {
            // All values are read in order from the same reader, one per entry of datatypes. No
            // extra-field map is given, so unknown fields fail.
            JsonParser reader = new JsonParser(json, null, JsonTypeResolver.DEFAULT_RESOLVER);
            return reader.readValues(datatypes);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw JsonException.create(e);
        }
    }
    ///CLOVER:ON

    /**
     * @see #toJson(Object, StringBuilder)
     */
    @Nonnull
    public String toJson(@Nonnull Object value) {
        // The cast is required: a bare null would also match the Appendable, StringBuilder and
        // OutputStream overloads and would not compile.
        return toJson(value, (JsonWriterFilter)null);
    }

    /**
     * @see #toJson(Object, StringBuilder)
     */
    @Nonnull
    public String toJson(@Nonnull Object value, @Nullable JsonWriterFilter filter) {
        StringBuilder json = new StringBuilder();
        toJson(value, json, filter);
        return json.toString();
    }

    /**
     * @see #toJson(Object, StringBuilder)
     */
    public void toJson(@Nonnull Object value, @Nonnull Appendable appendable) throws IOException {
        toJson(value, appendable, null);
    }

    public void toJson(@Nonnull Object value, @Nonnull Appendable appendable, @Nullable JsonWriterFilter filter)
            throws IOException {
        try {
            // The filter is set only when one is given; otherwise the writer keeps its own
            // setting.
            JsonWriter writer = new JsonWriter(appendable);
            if (filter != null) {
                writer.setWriterFilter(filter);
            }
            writer.writeValue(value);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw JsonException.create(e);
        }

    }

    /**
     * Write/append the JSON string for the given data element
     * <p>
     * </p>
     * Use {@link #toJson(Object, OutputStream)} to write into a stream.
     *
     * @param value the data element to write
     * @param json the output to append
     * @see #fromJson(Reader, Type)
     */
    public void toJson(@Nonnull Object value, @Nonnull StringBuilder json) {
        toJson(value, json, null);
    }

    /**
     * Write/append the JSON string for the given data element
     * <p>
     * </p>
     * Use {@link #toJson(Object, OutputStream)} to write into a stream.
     *
     * @param value the data element to write
     * @param json the output to append
     * @see #fromJson(Reader, Type)
     */
    public void toJson(@Nonnull Object value, @Nonnull StringBuilder json, @Nullable JsonWriterFilter filter) {
        // Checked here because toJsonNullable accepts null. This overload refuses null with a
        // NullPointerException before anything is appended.
        Objects.requireNonNull(value, "value must non null");
        toJsonNullable(value, json, filter);
    }

    /**
     * Write/append the JSON string for the given data element like
     * {@link #toJson(Object, StringBuilder, JsonWriterFilter)} but allows null values
     *
     * @param value the data element to write may be null
     * @param json the output to append
     * @param filter the writer filter that is used to ignore fields and decode values
     * @deprecated don't use
     */
    @Deprecated
    public void toJsonNullable(@Nullable Object value, @Nonnull StringBuilder json, @Nullable JsonWriterFilter filter) {
        try {
            JsonWriter writer = new JsonWriter(json);
            if (filter != null) {
                writer.setWriterFilter(filter);
            }
            writer.writeValue(value);
        } catch (Exception e) {
            // Every failure, including an IOException from the writer, is wrapped, so this method
            // declares no checked exception.
            throw JsonException.create(e);
        }
    }

    /**
     * Write the JSON string for the given data element
     * <p>
     * </p>
     * To get this as String use {@link #toJson(Object, StringBuilder)}
     *
     * @param value the data element to write
     * @param out the UTF8 output stream
     * @see #fromJson(InputStream, Type)
     */
    public void toJson(@Nonnull Object value, @Nonnull OutputStream out) throws IOException {
        Objects.requireNonNull(value, "value must non null");
        // A Writer is an Appendable, so the call goes to toJson(Object, Appendable), and an
        // IOException from the stream passes through unwrapped.
        UTF8StreamWriter utf8writer = new UTF8StreamWriter(out);
        toJson(value, utf8writer);
        try {
            // The writer is flushed but not closed; the caller keeps ownership of out.
            utf8writer.flush();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw JsonException.create(e);
        }
    }

    /**
     * With this you can register a sub-type-resolver which set the correct sub type during 'fromJson' when for a class
     * is more than one sub-type.
     *
     * @param superClass is the super class which holds the fields
     * @param subTypeResolver returns the correct types for the fields
     */
    public static <T> void registerTypeResolver(@Nonnull Class<T> superClass,
            @Nullable JsonSubTypeResolver<T> subTypeResolver) {
        // No Json instance is involved; the resolver is set on the ClassWrapper that getWrapper
        // returns for superClass.
        ClassWrapper.getWrapper(superClass, null).setSubTypeResolver(subTypeResolver);
    }

    /**
     * Returns the stream to which errors are printed.
     *
     * @return System.err as default
     */
    @Nonnull
    public static PrintStream getErrorStream() {
        // FieldAssigner prints traces of unexpected IllegalAccessExceptions here.
        return System.err;
    }

}
