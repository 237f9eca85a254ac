package com.inet.id;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.annotation.Nonnull;

/**
 * A globally unique id. Its text form is 25 characters of the digits and lower case letters {@code 0-9a-z}: a new id
 * holds 128 random bits written in base 36. Parsing accepts any text of that form, so fixed ids can be spelled as
 * readable words.
 */
public final class GUID implements Comparable<GUID>
{
    private static final int          LENGTH = 25;

    private static final SecureRandom RANDOM = new SecureRandom();

    @Nonnull
    private final String              id;

    /**
     * Creates a new random id of 128 bits.
     */
    public GUID()
    {
        byte[] bits = new byte[16];
        RANDOM.nextBytes( bits );
        String digits = new BigInteger( 1, bits ).toString( Character.MAX_RADIX );
        this.id = "0".repeat( LENGTH - digits.length() ) + digits;
    }

    /**
     * Parses an id from its text form as {@link #toString()} gives it.
     *
     * @param id the text form
     * @throws IllegalArgumentException if the text is not 25 characters of {@code 0-9a-z}
     * @throws NullPointerException if the text is null
     */
    public GUID( @Nonnull String id )
    {
        if( id.length() != LENGTH )
        {
            throw new IllegalArgumentException( "Invalid GUID: " + id );
        }
        for( int i = 0; i < LENGTH; i++ )
        {
            char c = id.charAt( i );
            if( (c < '0' || c > '9') && (c < 'a' || c > 'z') )
            {
                throw new IllegalArgumentException( "Invalid GUID: " + id );
            }
        }
        this.id = id;
    }

    /**
     * Parses an id from its text form as {@link #toString()} gives it.
     *
     * @param id the text form
     * @return the id
     * @throws IllegalArgumentException if the text is not 25 characters of {@code 0-9a-z}
     * @throws NullPointerException if the text is null
     */
    @Nonnull
    public static GUID valueOf( @Nonnull String id )
    {
        return new GUID( id );
    }

    /**
     * @return the text form of 25 characters, which {@link #valueOf(String)} parses back
     */
    @Override
    @Nonnull
    public String toString()
    {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof GUID && id.equals( ((GUID)obj).id );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    /**
     * Compares the ids as numbers in base 36; all text forms have the same length.
     *
     * @param other the id to compare with
     * @return a negative number, zero or a positive number if this id is less than, equal to or greater than the other
     */
    @Override
    public int compareTo( @Nonnull GUID other )
    {
        return id.compareTo( other.id );
    }
}
