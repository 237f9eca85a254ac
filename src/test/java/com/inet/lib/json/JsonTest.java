/*
 * Exercises the Json text mapper and the Bon binary form on small @JsonData classes. It covers
 * round trips, error reporting and the handling of unknown keys, a registered sub type resolver,
 * generic type arguments, non-finite numbers, several Bon values on one stream, the EncodedWriter
 * and EncodedReader form, and FastStringReader at its end. The nested classes define equals so
 * that a read object can be compared with the one written. The resolver for Base is registered
 * statically on Json and stays registered after its test.
 */
package com.inet.lib.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.Test;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.annotations.JsonField;
import com.inet.id.GUID;

public class JsonTest
{
    /**
     * Enum constants are written and read by name, as "GREEN" in the expected text.
     */
    enum Color
    {
        RED, GREEN
    }

    @JsonData
    static class Inner
    {
        /**
         * The initial 7 lets the tests tell a value read from JSON (3) from one left by the
         * constructor.
         */
        private int count = 7;

        @Override
        public boolean equals( Object obj )
        {
            return obj instanceof Inner && ((Inner)obj).count == count;
        }

        @Override
        public int hashCode()
        {
            return count;
        }
    }

    @JsonData
    static class Data
    {
        private List<String>        names = new ArrayList<>();

        /**
         * GUID keys become JSON object keys in their toString form and are parsed back into GUIDs
         * on reading.
         */
        private Map<GUID, Inner>    byId  = new HashMap<>();

        /**
         * The expected text writes this field under "c" instead of its field name.
         */
        @JsonField( name = "c" )
        private Color               color;

        private final Inner         inner = new Inner();

        /**
         * Left null, this field is still written as "missing":null, unlike the excluded one below.
         */
        private String              missing;

        @JsonExcludeNull
        private String              excluded;

        /**
         * Transient, so it is neither written nor set on reading; the read object has null here.
         */
        private transient String    temp;

        /**
         * Reading "{}" gives inner.count 7, so Json builds instances through this private
         * constructor and its field initialisers run.
         */
        private Data()
        {
        }

        @Override
        public boolean equals( Object obj )
        {
            // Compares every field except excluded and temp, so a round trip must keep names,
            // byId, color, inner and missing.
            Data o = (Data)obj;
            return names.equals( o.names ) && byId.equals( o.byId ) && color == o.color && inner.equals( o.inner ) && Objects.equals( missing, o.missing );
        }

        @Override
        public int hashCode()
        {
            return names.hashCode();
        }
    }

    /**
     * A @JsonData object goes to JSON text and back to an equal object; null, transient and excluded fields follow
     * their rules.
     */
    @Test
    public void roundTrip()
    {
        Data data = new Data();
        // A quote, a newline and ä: the expected text escapes the first two and writes ä
        // unescaped.
        data.names.add( "a\"b\n\u00e4" );
        GUID id = new GUID();
        data.byId.put( id, new Inner() );
        data.byId.get( id ).count = 3;
        data.color = Color.GREEN;
        data.temp = "x";
        String json = new Json().toJson( data );
        // Fields appear in declaration order; excluded and temp are absent.
        assertEquals( "{\"names\":[\"a\\\"b\\n\u00e4\"],\"byId\":{\"" + id + "\":{\"count\":3}},\"c\":\"GREEN\",\"inner\":{\"count\":7},\"missing\":null}", json );
        Data read = new Json().fromJson( json, Data.class );
        assertEquals( data, read );
        assertNull( read.temp );
        // a key missing in the input keeps the value the constructor gave
        assertEquals( 7, new Json().fromJson( "{}", Data.class ).inner.count );
        // untyped values
        assertEquals( List.of( 1, 2.5, true, "s", Map.of( "k", 10000000000L ) ), new Json().fromJson( "[1, 2.5, true, \"s\", {\"k\": 10000000000}]", Object.class ) );
    }

    /**
     * Malformed text names the position; an unknown field is refused, dropped with NULL_MAP or kept in an extraFields
     * map.
     */
    @Test
    public void errors()
    {
        // In the input, zero-based position 15 is the quote that opens "b", where a comma or ']'
        // was expected; the detail sits in the first suppressed exception.
        JsonException ex = assertThrows( JsonException.class, () -> new Json().fromJson( "{\"names\": [\"a\" \"b\"]}", Data.class ) );
        assertTrue( ex.getSuppressed()[0].getMessage().contains( "position 15" ), ex.getSuppressed()[0].getMessage() );
        assertThrows( JsonException.class, () -> new Json().fromJson( "[1,]", Object.class ) );

        ex = assertThrows( JsonException.class, () -> new Json().fromJson( "{\"x\": 1}", Data.class ) );
        assertEquals( "Field 'x' not found in " + Data.class.getName() + ".", ex.getMessage() );
        // Json.NULL_MAP drops the unknown "x" while "c" is still read.
        Data dropped = new Json().fromJson( "{\"x\": 1, \"c\": \"RED\"}", Data.class, Json.NULL_MAP );
        assertEquals( Color.RED, dropped.color );

        Map<Object, Map<String, String>> extra = new HashMap<>();
        // The extra map is keyed by the read object and maps each unknown key to the raw text of
        // its value. The "]" inside the string does not end the array, and the spaces are kept.
        Data data = new Json().fromJson( "{\"x\": {\"y\": [1, \"]\"]}, \"c\": \"RED\"}", Data.class, extra );
        assertEquals( Map.of( "x", "{\"y\": [1, \"]\"]}" ), extra.get( data ) );
    }

    /**
     * A registered sub type resolver picks the class from the read fields.
     */
    @Test
    public void subTypeResolver()
    {
        // The lambda gets the read string fields. "extra" comes before "kind" in the input, yet it
        // still lands in the Sub instance that is chosen.
        Json.registerTypeResolver( Base.class, ( strings, objects ) -> "sub".equals( strings.get( "kind" ) ) ? Sub.class : Base.class );
        Base read = new Json().fromJson( "{\"extra\": [\"e\"], \"kind\": \"sub\"}", Base.class );
        assertEquals( List.of( "e" ), ((Sub)read).extra );
        assertEquals( Base.class, new Json().fromJson( "{\"kind\": \"base\"}", Base.class ).getClass() );
    }

    @JsonData
    static class Base
    {
        String kind;
    }

    @JsonData
    static class Sub extends Base
    {
        List<String> extra;
    }

    @JsonData
    static class Box<T>
    {
        private T      value;

        private double area;

        private float  ratio;
    }

    @JsonData
    static class Point
    {
        private int x, y;
    }

    @JsonData
    static class Boxes
    {
        private Box<Point> box;
    }

    /**
     * The type arguments of a generic class, given to the call or declared by a field, are the types of its fields; in
     * JSON and Bon.
     */
    @Test
    public void typeArgumentsOfAGenericClass() throws Exception
    {
        // Point.class is the type argument for T, so value is read as a Point instead of an
        // untyped map.
        Box<Point> box = new Json().fromJson( "{\"value\":{\"x\":1,\"y\":2}}", Box.class, Point.class );
        assertEquals( 2, box.value.y );
        // The declared field type Box<Point> gives the type argument with no extra parameter.
        assertEquals( 1, new Json().fromJson( "{\"box\":{\"value\":{\"x\":1,\"y\":2}}}", Boxes.class ).box.value.x );
        Box<Point> read = new Bon().fromBinary( new ByteArrayInputStream( new Bon().toBinary( box ) ), Box.class, Point.class );
        assertEquals( 2, read.value.y );
    }

    /**
     * NaN and the infinities, written as strings, read back into double and float fields; an integer beyond the long
     * range is a double there and in an untyped value.
     */
    @Test
    public void notFiniteNumbersReadBack()
    {
        // 12345678901234567890 exceeds Long.MAX_VALUE (9223372036854775807), so it becomes a
        // double both in the double field and in the untyped value.
        Box<?> big = new Json().fromJson( "{\"value\":12345678901234567890,\"area\":12345678901234567890}", Box.class );
        assertEquals( 12345678901234567890d, big.area );
        assertEquals( 12345678901234567890d, big.value );
        Box<?> box = new Box<>();
        box.area = Double.NaN;
        box.ratio = Float.NEGATIVE_INFINITY;
        String json = new Json().toJson( box );
        // NaN and -Infinity are written as JSON strings, since JSON numbers cannot express them;
        // the strings are parsed back on reading.
        assertEquals( "{\"value\":null,\"area\":\"NaN\",\"ratio\":\"-Infinity\"}", json );
        Box<?> read = new Json().fromJson( json, Box.class );
        assertTrue( Double.isNaN( read.area ) );
        assertEquals( Float.NEGATIVE_INFINITY, read.ratio );
    }

    /**
     * Several Bon values on one stream read back in order, with the raw bytes between them untouched, converted into
     * the requested types.
     */
    @Test
    public void bonValuesInARow() throws Exception
    {
        Bon bon = new Bon();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Raw bytes between values check that each fromBinary call stops exactly at the end of its
        // value.
        out.write( 'L' );
        // Read back with int[].class as the element type, both the int array and the List become
        // int[]; Integer.MIN_VALUE checks the sign.
        bon.toBinary( new Object[] { new int[] { 1, -2 }, List.of( Integer.MIN_VALUE ) }, out );
        out.write( 'X' );
        Data data = new Data();
        // A lone high surrogate must survive Bon encoding beside a normal non-ASCII character.
        data.names.add( "\ud800 \u20ac" );
        bon.toBinary( data, out );
        bon.toBinary( new byte[] { 1, 2, 3 }, out );
        bon.toBinary( new Object[] { "s", 5L }, out );
        out.write( 'Y' );

        ByteArrayInputStream in = new ByteArrayInputStream( out.toByteArray() );
        assertEquals( 'L', in.read() );
        Object[] arrays = bon.fromBinary( in, Object[].class, int[].class );
        assertArrayEquals( new int[] { 1, -2 }, (int[])arrays[0] );
        assertArrayEquals( new int[] { Integer.MIN_VALUE }, (int[])arrays[1] );
        assertEquals( 'X', in.read() );
        assertEquals( data, bon.fromBinary( in, Data.class ) );
        assertEquals( List.of( 1, 2, 3 ), bon.fromBinary( in, ArrayList.class ) );
        // The element type is overridden only at index 1, so 5L is read as 5.0 and "s" keeps the
        // type passed in.
        JsonTypeResolver resolver = new JsonTypeResolver()
        {
            @Override
            protected Type getArrayValueType( Object[] array, int index, Type type )
            {
                return index == 1 ? Double.class : type;
            }
        };
        assertArrayEquals( new Object[] { "s", 5.0 }, (Object[])bon.fromBinary( in, Object[].class, null, resolver ) );
        assertEquals( 'Y', in.read() );
        // -1 shows that the reads consumed every byte up to the final 'Y'.
        assertEquals( -1, in.read() );
    }

    /**
     * EncodedWriter output read by EncodedReader gives the same JSON and is written back in the same form; plain UTF-8
     * JSON is read too and reported as the old decoding.
     */
    @Test
    public void encodedForm() throws Exception
    {
        // Covers a two-byte and a three-byte character, a surrogate pair and a lone surrogate.
        String json = "{\"names\":[\"\u00e4\u20ac\ud83d\ude00\ud800\"],\"c\":\"RED\"}";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try( Writer writer = new EncodedWriter( out ) )
        {
            writer.write( json );
        }
        byte[] encoded = out.toByteArray();
        EncodedReader reader = new EncodedReader( new ByteArrayInputStream( encoded ) );
        assertFalse( reader.isOldDecoding() );
        Data data = new Json().fromJson( reader, Data.class );
        assertEquals( "\u00e4\u20ac\ud83d\ude00\ud800", data.names.get( 0 ) );
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        // Given the reader, LazyEncodedWriter writes in the same form, which the equal first byte
        // confirms.
        try( Writer writer = new LazyEncodedWriter( reader, again ) )
        {
            new Json().toJson( data, writer );
        }
        assertEquals( encoded[0], again.toByteArray()[0] );
        assertEquals( new Json().toJson( data ), new Json().toJson( new Json().fromJson( new EncodedReader( new ByteArrayInputStream( again.toByteArray() ) ), Data.class ) ) );

        // Plain UTF-8 JSON, not written by EncodedWriter, is decoded too and flagged by
        // isOldDecoding.
        reader = new EncodedReader( new ByteArrayInputStream( "{\"c\":\"GREEN\",\"names\":[\"\u00e4\"]}".getBytes( StandardCharsets.UTF_8 ) ) );
        assertTrue( reader.isOldDecoding() );
        assertEquals( List.of( "\u00e4" ), new Json().fromJson( reader, Data.class ).names );
    }

    /**
     * At the end read() gives -1 and still advances, so back() after it steps back to the end.
     */
    @Test
    public void fastStringReaderBackAtEnd()
    {
        // For "a": read gives 'a' (index 1), then -1 (index 2), so back() returns the index to 1,
        // the end.
        FastStringReader reader = new FastStringReader( "a" );
        assertEquals( 'a', reader.read() );
        assertEquals( -1, reader.read() );
        reader.back();
        assertEquals( 1, reader.getIndexPosition() );
    }
}
