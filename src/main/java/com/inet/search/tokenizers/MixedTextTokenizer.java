package com.inet.search.tokenizers;

import com.inet.lib.util.StringFunctions;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Tokenizer for text objects. In search mode it returns the split tokens together with the whole string.
 * An empty value results in a set that contains only null.
 */
public class MixedTextTokenizer extends TextSearchTokenizer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> tokens( @Nullable Object obj, int mode )
    {
        HashSet<String> set = new HashSet<>();
        if( obj == null || StringFunctions.isEmpty( obj.toString() ) )
        {
            set.add( null );
            return set;
        }
        if( ( mode & SearchTokenizer.SEARCH ) > 0 )
        {
            String val = obj.toString();
            addTo( set, val, mode );
            set.add( val );
        }
        return normalize( set );
    }
}
