package com.inet.cache.serializer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

public class StringSerializerTest
{
    /**
     * The text is written without a flush, read back by its char count with a supplementary character as a surrogate
     * pair, and the data after it stays on the stream.
     */
    @Test
    public void roundTripLeavesFollowingData() throws Exception
    {
        String text = "h\u00e9llo \u20ac \uD83D\uDE00!";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringSerializer serializer = new StringSerializer();
        serializer.write( out, new StringSerializable( text ) );
        out.write( 42 );

        InputStream in = new ByteArrayInputStream( out.toByteArray() );
        assertEquals( text, serializer.read( in ).getValue() );
        assertEquals( 42, in.read() );
        assertEquals( -1, in.read() );
    }
}
