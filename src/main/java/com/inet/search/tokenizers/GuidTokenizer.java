package com.inet.search.tokenizers;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tokenizer for identifiers and keys: the whole value is one token, nothing is split. A collection gives one token for
 * each element.
 */
public class GuidTokenizer implements SearchTokenizer
{
    /**
     * The only instance.
     */
    @Nonnull
    public static final GuidTokenizer INSTANCE = new GuidTokenizer();

    /**
     * Use the INSTANCE.
     */
    private GuidTokenizer()
    {
    }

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
        if( object instanceof Collection )
        {
            Set<String> set = new HashSet<>();
            for( Object element : (Collection<?>)object )
            {
                if( element != null )
                {
                    set.add( element.toString() );
                }
            }
            return set;
        }
        return Collections.singleton( object.toString() );
    }
}
