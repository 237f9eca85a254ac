/*
 * Maps a permission value to search tokens, but only when the mode includes SEARCH; null input or
 * any other mode yields an empty set. A plain String passes through as one token, while a set of
 * permissions becomes the set of their keys, with no normalization.
 */
package com.inet.search.tokenizers;

import com.inet.permissions.Permission;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tokenizer that supports permission objects. It will be compatible for both a {@link String} and a Set of
 * permissions
 *
 */
public class PermissionSearchTokenizer implements SearchTokenizer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Set<String> tokens( @Nullable Object object, int mode )
    {
        if( object == null )
        {
            return Collections.emptySet();
        }
        if( ( mode & SearchTokenizer.SEARCH ) > 0 )
        {
            if( object.getClass() == String.class )
            {
                return Collections.singleton( (String)object );
            }
            // This cast is unchecked, so any non-String value here must be a Set of Permission
            // objects.
            Set<Permission> patterns = (Set<Permission>)object;
            if( patterns.isEmpty() )
            {
                return Collections.emptySet();
            }
            HashSet<String> set = new HashSet<>();
            for( Permission pattern : patterns )
            {
                set.add( pattern.getKey() );
            }
            return set;
        }
        return Collections.emptySet();
    }
}
