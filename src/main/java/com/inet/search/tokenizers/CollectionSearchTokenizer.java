/*
 * Turns a String or a collection into search tokens, but only when the mode has the SEARCH bit;
 * null input and other modes give an empty set. A String becomes its own single token, and each
 * collection element becomes its toString text.
 */
package com.inet.search.tokenizers;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tokenizer that supports collection objects.
 *
 */
public class CollectionSearchTokenizer implements SearchTokenizer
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
            // Any non-String value reaching this point must be a Collection, or this cast throws
            // ClassCastException.
            Collection<?> data = (Collection<?>)object;
            if( data.isEmpty() )
            {
                return Collections.emptySet();
            }
            HashSet<String> set = new HashSet<>();
            for( Object token : data )
            {
                // A null element is kept as a null entry in the result instead of being skipped.
                set.add( token != null ? token.toString() : null );
            }
            return set;
        }
        return Collections.emptySet();
    }
}
