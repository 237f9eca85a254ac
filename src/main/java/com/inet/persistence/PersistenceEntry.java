package com.inet.persistence;

import com.inet.error.ErrorCode;
import com.inet.lib.util.EncodingFunctions;
import com.inet.persistence.crypto.CryptoPersistenceEntry;
import com.inet.persistence.spi.PersistenceHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resource that describes the persistence entry. The entry may not exist and only maintains a path.
 */
public abstract class PersistenceEntry extends StorageEntry
{

    /**
     * The separator between entries in a persistence path.
     */
    public static final char PERSISTENCE_ENTRY_SEPARATOR = '/';

    @Override
    public abstract @Nonnull String getPath();


    @Override
    public @Nonnull String toString()
    {
        return getPath();
    }


    @Override
    public boolean equals( @Nullable Object obj )
    {
        // Equality needs the same concrete class and path, so a crypto view never equals the plain
        // entry with the same path.
        if( obj == null )
        {
            return false;
        }
        if( obj.getClass() != getClass() )
        {
            return false;
        }
        return getPath().equals( ( (PersistenceEntry)obj ).getPath() );
    }


    @Override
    public int hashCode()
    {
        // The hash uses the path only, which matches equals.
        return getPath().hashCode();
    }


    @Override
    public @Nonnull String getName()
    {
        return PersistenceHelper.getName( getPath() );
    }


    public abstract @Nonnull PersistenceEntry resolve( @Nonnull String child )
            throws NullPointerException, IllegalArgumentException;


    @Override
    public abstract @Nullable PersistenceEntry getParent();

    /**
     * Create an instance to get a encrypted view to the persistence values.
     *
     * @param password to use
     * @param salt the required salt
     * @return the encrypted entry
     * @throws IllegalStateException if the encrypted view can not be created
     */
    public @Nonnull PersistenceEntry getCryptoInstance( char[] password, byte @Nonnull [] salt )
            throws IllegalStateException
    {
        // Every call creates a new wrapper around this entry; the entry itself stays unencrypted.
        return new CryptoPersistenceEntry( this, password, salt );
    }


    @Override
    public abstract @Nullable RandomAccessRead getRandomAccessRead();

    /**
     * Check if the path exists.
     *
     * @return true if the persistence entry exists
     */
    @Override
    public abstract boolean exists();

    /**
     *  Get the children of this persistence entry.
     *
     * @return the children
     */
    @Override
    public abstract @Nonnull List<@Nonnull PersistenceEntry> getChildren();

    /**
     * Get the count of entries that match the pattern.
     *
     * @param pattern the search pattern
     * @see #search(String) for more details
     * @return found count
     */
    public long searchCount( @Nonnull String pattern )
    {
        // The whole search result is iterated, so the cost grows with the number of matches.
        long count = 0;
        Iterable<PersistenceEntry> list = search( pattern );
        for( @SuppressWarnings( "unused" )
        PersistenceEntry unused : list )
        {
            count++;
        }
        return count;
    }

    /**
     * Search for a pattern and get all entries that contain a value.
     *
     * @param pattern the search pattern
     * @return an {@link Iterable} over the found entries
     */
    public @Nonnull Iterable<PersistenceEntry> search( @Nonnull String pattern )
    {
        // search and walk default to each other. A subclass must override at least one of them, or
        // calling either recurses until StackOverflowError.
        return () -> walk( pattern ).iterator();
    }

    /**
     * Search for a pattern and get all entries that contain a value.
     *
     * @param pattern the search pattern
     * @return a {@link Stream} of the found entries
     * @see #search(String)
     */
    public @Nonnull Stream<@Nonnull PersistenceEntry> walk( @Nonnull String pattern )
    {
        return StreamSupport.stream( search( pattern ).spliterator(), false );
    }

    /**
     * Search with the pattern <code>*</code> and get all entries that contain a value.
     *
     * @return found entries
     * @see #walk(String)
     * @see #search
     */
    public Stream<PersistenceEntry> walk()
    {
        // "*" is the pattern used for all entries with a value.
        return walk( "*" );
    }

    /**
     * Get the current value as string
     *
     * @return the string or null
     */
    public abstract @Nullable String getString();

    /**
     * Set a string to the current value
     *
     * @param value the character sequence
     * @throws NullPointerException if value is null
     */
    public abstract void setString( @Nonnull String value ) throws NullPointerException;

    /**
     * Get the current value as bytes.
     *
     * @return the bytes or null
     */
    public abstract byte @Nullable [] getBytes();

    /**
     * Set bytes to the current value
     *
     * @param bytes the bytes
     * @throws NullPointerException if bytes is null
     */
    public abstract void setBytes( byte @Nonnull [] bytes ) throws NullPointerException;

    /**
     * Get the current value as inputStream.
     *
     * @return the inputStream or null
     */
    @Override
    public abstract @Nullable InputStream getInputStream();

    /**
     * Set an inputStream to the current value
     *
     * @param inpuStream the inputStream
     * @throws NullPointerException if inpuStream is null
     */
    public abstract void setInputStream( @Nonnull InputStream inpuStream ) throws NullPointerException;

    /**
     * Get an {@link OutputStream} to save bytes in the current value.
     *
     * @return the outputStream
     */
    public abstract @Nonnull OutputStream getOutputStream();

    /**
     * Determine the current persistence entry size.
     *
     * @return the entry size
     */
    @Override
    public abstract long size();

    @Override
    public @Nonnull URL toURL()
    {
        try
        {
            // The "persistence" scheme with an empty host and an encoded path is the form
            // PersistenceResolver resolves back by path.
            return new URL( "persistence", "", EncodingFunctions.encodeUrlPath( getPath() ) );
        }
        catch( MalformedURLException ex )
        {
            // throwAny rethrows the exception, so the return is never reached.
            ErrorCode.throwAny( ex );
            return null; // not reached
        }
    }

    /**
     * Delete the entry and all its children, but not its parents.
     */
    @Override
    public abstract void deleteTree();

    /**
     * Delete a value to the current path but do not delete any sub paths.
     */
    public abstract void deleteValue();


    /**
     * Get the last modified date in milliseconds.
     *
     * @return last modification in milliseconds
     */
    @Override
    public abstract long lastModified();

    /**
     * Trigger a move of this {@link PersistenceEntry} to the provided path.
     *
     * @param newPath to move to
     */
    public abstract void moveTo( @Nonnull String newPath ) throws IllegalStateException, IllegalArgumentException;
}
