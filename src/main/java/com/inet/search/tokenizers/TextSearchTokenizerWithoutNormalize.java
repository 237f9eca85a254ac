package com.inet.search.tokenizers;

import java.util.Iterator;
import java.util.Set;

/**
 * A tokenizer, that uses the {@link TextSearchTokenizer} and removes all empty elements.
 */
public class TextSearchTokenizerWithoutNormalize extends TextSearchTokenizer
{
    /**
     * The default instance
     */
    public final static TextSearchTokenizerWithoutNormalize DEFAULT = new TextSearchTokenizerWithoutNormalize();

    /**
     * Remove all empty elements.
     * @param val the elements to modify
     * @return the set without empty elements
     */
    @Override
    protected Set<String> normalize( Set<String> val )
    {
        if( val.isEmpty() )
        {
            return val;
        }
        Iterator<String> it = val.iterator();
        while( it.hasNext() )
        {
            String elm = it.next();
            if( elm.isEmpty() )
            {
                // If the element is empty, not useful to search and can be removed
                it.remove();
            }
        }
        return val;
    }
}
