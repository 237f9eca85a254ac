package com.inet.lib.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Helper functions to encode and decode text.
 */
public class EncodingFunctions
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private EncodingFunctions()
    {
        // static members only
    }

    /**
     * Percent-encodes a URL path. The bytes of the UTF-8 form are kept where an URL path allows them (letters,
     * digits, {@code -._~!$&'()*+,;=:@} and the separator {@code /}); every other byte becomes {@code %XX}. For
     * example, "/a b/c?" gives "/a%20b/c%3F".
     *
     * @param path the plain path
     * @return the encoded path
     */
    @Nonnull
    public static String encodeUrlPath( @Nonnull String path )
    {
        byte[] bytes = path.getBytes( StandardCharsets.UTF_8 );
        StringBuilder builder = new StringBuilder( bytes.length + 16 );
        for( byte b : bytes )
        {
            int c = b & 0xFF;
            if( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~!$&'()*+,;=:@/".indexOf( c ) >= 0 )
            {
                builder.append( (char)c );
            }
            else
            {
                builder.append( '%' ).append( HEX[c >> 4] ).append( HEX[c & 0xF] );
            }
        }
        return builder.toString();
    }

    /**
     * Decodes the {@code %XX} sequences of a URL path as UTF-8 bytes. Unlike form decoding, a '+' stays a '+'. A '%'
     * that is not followed by two hex digits stays as it is. For example, "/a%20b" gives "/a b".
     *
     * @param path the encoded path
     * @return the plain path
     */
    @Nonnull
    public static String decodeUrlPath( @Nonnull String path )
    {
        int percent = path.indexOf( '%' );
        if( percent < 0 )
        {
            return path;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream( path.length() );
        StringBuilder builder = new StringBuilder( path.length() );
        builder.append( path, 0, percent );
        for( int i = percent; i < path.length(); i++ )
        {
            char c = path.charAt( i );
            int high = c == '%' && i + 2 < path.length() ? Character.digit( path.charAt( i + 1 ), 16 ) : -1;
            int low = high >= 0 ? Character.digit( path.charAt( i + 2 ), 16 ) : -1;
            if( low >= 0 )
            {
                bytes.write( (high << 4) | low );
                i += 2;
                continue;
            }
            if( bytes.size() > 0 )
            {
                builder.append( new String( bytes.toByteArray(), StandardCharsets.UTF_8 ) );
                bytes.reset();
            }
            builder.append( c );
        }
        if( bytes.size() > 0 )
        {
            builder.append( new String( bytes.toByteArray(), StandardCharsets.UTF_8 ) );
        }
        return builder.toString();
    }
}
