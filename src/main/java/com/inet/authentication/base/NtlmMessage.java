package com.inet.authentication.base;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parser for the NTLM protocol.
 *
 */
@InternalApi
public class NtlmMessage
{

    private static final Charset utf16leCharset = StandardCharsets.UTF_16LE;

    /**
     * The eight-byte NTLMSSP signature that every NTLM message starts with; the type field follows
     * it.
     */
    private static final byte[] signature = new byte[]{ (byte)'N', (byte)'T', (byte)'L', (byte)'M', (byte)'S', (byte)'S', (byte)'P', 0 };

    private final int type;

    private String user;

    private String domain;

    private String hostname;

    private NtlmMessage( int type )
    {
        this.type = type;
    }

    /**
     * Get the type of the NTLM message. Typical are type 1, 2 and 3.
     * 
     * @return the type.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Get the username of a NTLM type 3 message. In any other message type it is null.
     * 
     * @return the username or null.
     */
    @Nullable
    public String getUser()
    {
        return user;
    }

    /**
     * Get the domain of the NTLM message. Without a domain it can be an empty string "".
     * 
     * @return the domain or an empty string.
     */
    public String getDomain()
    {
        return domain;
    }

    /**
     * Get the hostname from the client. Without a hostname it can be an empty string "".
     * 
     * @return the hostname or an empty string.
     */
    public String getHostname()
    {
        return hostname;
    }

    /**
     * Receive NTLM messages.
     * 
     * @param authorization The value of the 'Authorization' http-header.
     * @return the NTML message object or null if the authorization header does not contain a NTLM message.
     */
    @Nullable
    public static NtlmMessage parseAuthorizationHttpHeader( String authorization )
    {
        if( authorization == null )
        {
            return null;
        }
        int index = authorization.indexOf( ' ' );
        if( index <= 0 )
        {
            return null;
        }
        // Negotiate is accepted too because it may carry an NTLM token. Other schemes give null.
        switch( authorization.substring( 0, index ) )
        {
            case "NTLM":
            case "Negotiate":
                try
                {
                    byte[] buffer = Base64.getDecoder().decode( authorization.substring( index + 1 ) );
                    int pos = indexOfBytes( buffer, signature ); // sometimes there are some leading bytes
                    if( pos < 0 )
                    {
                        return null;
                    }
                    if( pos > 0 )
                    {
                        buffer = Arrays.copyOfRange( buffer, pos, buffer.length );
                    }
                    return parseNtlmMessage( buffer );
                }
                catch( Throwable e )
                {
                    // ignore if the header does not contain a NTML message
                    LoginProcessor.LOGGER.debug( e );
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Parse an array of bytes to a NTLM message.
     * 
     * @param buffer the array that contains the NTLM message.
     * @return the parsed message or null for an unknown message type
     */
    @Nullable
    public static NtlmMessage parseNtlmMessage( byte @Nonnull [] buffer )
    {
        int messageType = buffer[8];
        switch( messageType )
        {
            case 1:
                return parseType1( new NtlmMessage( messageType ), buffer );
            case 2:
                return parseType2( new NtlmMessage( messageType ), buffer );
            case 3:
                return parseType3( new NtlmMessage( messageType ), buffer );
            default:
                return null;
        }
    }

    /**
     * Type 1 fields use the NTLM security buffer layout: 2-byte length, 2-byte maximum, 4-byte
     * offset. Type 1 names are 8-bit text.
     */
    private static NtlmMessage parseType1( NtlmMessage message, byte[] buffer )
    {
        int size = readUInt16LE( buffer, 16 );
        int pos = readInt32LE( buffer, 20 );
        message.domain = new String( buffer, pos, size, StandardCharsets.ISO_8859_1 );

        size = readUInt16LE( buffer, 24 );
        pos = readInt32LE( buffer, 28 );
        message.hostname = new String( buffer, pos, size, StandardCharsets.ISO_8859_1 );  // workstation
        return message;
    }

    /**
     * Type 2 comes from the server; no fields are read, so domain, user and hostname stay null.
     */
    private static NtlmMessage parseType2( NtlmMessage message, byte[] buffer )
    {
        return message;
    }

    /**
     * Type 3 names are UTF-16LE security buffers at 28 (domain), 36 (user) and 44 (workstation).
     * Each offset is 4 bytes after its length.
     */
    private static NtlmMessage parseType3( NtlmMessage message, byte[] buffer )
    {

        int size = readUInt16LE( buffer, 28 );
        int pos = readInt32LE( buffer, 32 );
        message.domain = readString( buffer, pos, size );

        size = readUInt16LE( buffer, 36 );
        pos = readInt32LE( buffer, 40 );
        message.user = readString( buffer, pos, size );

        size = readUInt16LE( buffer, 44 );
        pos = readInt32LE( buffer, 48 );
        message.hostname = readString( buffer, pos, size );
        return message;
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234 = 4660. Masking with 0xff keeps values 0 to
     * 65535.
     */
    private static int readUInt16LE( byte[] buffer, int pos )
    {
        return ( buffer[pos] & 0xff ) | ( buffer[pos + 1] & 0xff ) << 8;
    }

    /**
     * Bytes 0x48, 0, 0, 0 give 72. A set top bit gives a negative offset, which makes the String
     * constructor throw.
     */
    private static int readInt32LE( byte[] buffer, int pos )
    {
        return ( buffer[pos] & 0xff ) | ( buffer[pos + 1] & 0xff ) << 8 | ( buffer[pos + 2] & 0xff ) << 16
               | ( buffer[pos + 3] & 0xff ) << 24;
    }

    @Nonnull
    private static String readString( byte[] buffer, int pos, int size )
    {
        // NUL characters become spaces so the names stay printable.
        return new String( buffer, pos, size, utf16leCharset ).replace( (char)0, ' ' );
    }

    /**
     * Returns the first offset where the signature starts, or -1.
     */
    private static int indexOfBytes( byte[] buffer, byte[] signature )
    {
        len: for( int i = 0, len = buffer.length - signature.length; i < len; i++ )
        {
            for( int j = 0; j < signature.length; j++ )
            {
                if( buffer[i + j] != signature[j] )
                {
                    continue len;
                }
            }
            return i;
        }
        return -1;
    }

}
