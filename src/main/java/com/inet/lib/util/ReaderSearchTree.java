package com.inet.lib.util;

import com.inet.logging.LogManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Finds entries by the path that their key is a prefix of. The entries are fixed at construction, so any number of
 * threads can search at the same time.
 *
 * @param <T> the type of the entries
 */
public class ReaderSearchTree<T>
{
    private final Map<String, T> entries = new HashMap<>();

    /**
     * Creates the tree. For two entries with the same key the first one is kept, and
     * {@link #logDuplicateMessage(Object, Object, Function)} reports the second.
     *
     * @param values the entries
     * @param keyMapper gives the key (a path like "/report") of an entry
     */
    public ReaderSearchTree( @Nonnull Collection<T> values, @Nonnull Function<T, String> keyMapper )
    {
        for( T value : values )
        {
            T existing = entries.putIfAbsent( keyMapper.apply( value ), value );
            if( existing != null )
            {
                logDuplicateMessage( existing, value, keyMapper );
            }
        }
    }

    /**
     * Reports an entry that was dropped because an earlier entry has the same key. Logs a warning.
     *
     * @param existing the entry that is kept
     * @param duplicate the entry that is dropped
     * @param keyMapper the key mapper of this tree
     */
    protected void logDuplicateMessage( @Nonnull T existing, @Nonnull T duplicate, @Nonnull Function<T, String> keyMapper )
    {
        LogManager.getApplicationLogger().warn( "Duplicate key '" + keyMapper.apply( duplicate ) + "': " + duplicate + " is ignored, "
            + existing + " is kept" );
    }

    /**
     * Finds the entry whose key is the longest prefix of the path that ends on a '/' boundary: the key equals the
     * path, or the path goes on with a '/' after the key, or the key itself ends with '/'. For example, the key
     * "/report" matches "/report" and "/report/x" but not "/reports"; the key "/" matches every path that starts with
     * '/'.
     *
     * @param path the path, e.g. "/report/x"
     * @return the entry or null if no key matches
     */
    @Nullable
    public T findPath( @Nonnull String path )
    {
        T entry = entries.get( path );
        for( int slash = path.lastIndexOf( '/' ); entry == null && slash >= 0; slash = path.lastIndexOf( '/', slash - 1 ) )
        {
            entry = entries.get( path.substring( 0, slash + 1 ) );
            if( entry == null )
            {
                entry = entries.get( path.substring( 0, slash ) );
            }
        }
        return entry;
    }
}
