package com.inet.cache;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The key of a persisted cache entry. Its {@link #keyValue()} names the entry in the storage. Two keys are equal if
 * their key values are equal.
 */
public final class PersistenceKey
{
    /**
     * The longest name of a persistence entry.
     */
    private static final int MAX_LENGTH = 100;

    @Nonnull
    private final String keyValue;

    private PersistenceKey( @Nonnull String keyValue )
    {
        this.keyValue = keyValue;
    }

    /**
     * Create a key from any string. A string that is a valid name of a persistence child entry is used as it is, any
     * other is replaced by the hex form of its SHA-256 hash. So the key value is always a valid child name and creating a
     * key from a key value gives the same key again.
     *
     * @param key the string
     * @return the key
     */
    @Nonnull
    public static PersistenceKey create( @Nonnull String key )
    {
        return new PersistenceKey( isValidName( key ) ? key : hash( key ) );
    }

    /**
     * Create a key from a key value that was stored before by a cache, without any check.
     *
     * @param keyValue the stored key value
     * @return the key
     */
    @Nonnull
    public static PersistenceKey createFromDeserializedKey( @Nonnull String keyValue )
    {
        return new PersistenceKey( keyValue );
    }

    /**
     * Create a key for a cache that stores its keys in its own files and never uses them as a persistence name.
     *
     * @param key the key value
     * @return the key
     */
    @Nonnull
    public static PersistenceKey createForFilePersistenceOnly( @Nonnull String key )
    {
        return new PersistenceKey( key );
    }

    /**
     * Get the value of this key.
     *
     * @return the key value
     */
    @Nonnull
    public String keyValue()
    {
        return keyValue;
    }

    /**
     * Check the rules of a persistence child name: 1 to 100 letters, digits or the characters <tt> ()-_,.</tt>, no doubled
     * <tt>.</tt> and not only a <tt>.</tt>.
     *
     * @param name the name
     * @return true if valid
     */
    private static boolean isValidName( @Nonnull String name )
    {
        int length = name.length();
        if( length == 0 || length > MAX_LENGTH || name.equals( "." ) || name.contains( ".." ) )
        {
            return false;
        }
        for( int i = 0; i < length; i++ )
        {
            char ch = name.charAt( i );
            if( !Character.isLetterOrDigit( ch ) && " ()-_,.".indexOf( ch ) < 0 )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The hex form of the SHA-256 hash of the UTF-8 bytes.
     *
     * @param key the string
     * @return 64 hex digits
     */
    @Nonnull
    private static String hash( @Nonnull String key )
    {
        try
        {
            return HexFormat.of().formatHex( MessageDigest.getInstance( "SHA-256" ).digest( key.getBytes( StandardCharsets.UTF_8 ) ) );
        }
        catch( NoSuchAlgorithmException ex )
        {
            // every Java platform has SHA-256
            throw new IllegalStateException( ex );
        }
    }

    @Override
    public boolean equals( @Nullable Object obj )
    {
        return obj instanceof PersistenceKey && keyValue.equals( ( (PersistenceKey)obj ).keyValue );
    }

    @Override
    public int hashCode()
    {
        return keyValue.hashCode();
    }

    @Override
    public String toString()
    {
        return keyValue;
    }
}
