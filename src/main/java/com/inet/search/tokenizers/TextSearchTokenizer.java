package com.inet.search.tokenizers;

import com.inet.search.utils.UmlautsUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tokenizer for text objects. The value is split into words and the resulting tokens depend on the given mode.
 */
public class TextSearchTokenizer implements SearchTokenizer
{

    /**
     * Pattern used to split the value into words
     */
    private static final Pattern wordSplitter     = Pattern.compile( "\\s+" );

    /**
     * The default instance
     */
    @Nonnull
    public static final TextSearchTokenizer DEFAULT = new TextSearchTokenizer();

    /**
     * Use the DEFAULT instance instead
     */
    protected TextSearchTokenizer()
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

        HashSet<String> set = new HashSet<>();
        addTo( set, object.toString(), mode );
        return normalize( set );
    }

    /**
     * Split a string and add the resulting tokens to the set.
     *
     * @param set the set to use
     * @param val the string to split and add
     * @param mode either SearchTokenizer#SEARCH or SearchTokenizer#BOOSTING or SearchTokenizer#INDEXING
     */
    public void addTo( @Nonnull final Set<String> set, @Nonnull final String val, final int mode )
    {
        String[] vals = wordSplitter.split( val );
        for( int i = 0; i < vals.length; i++ )
        {
            boolean hadBindingDash = false;
            int len = vals[i].length();
            if( len == 0 )
            {
                // nothing to do, empty content between delimiters
                continue;
            }
            if( ( mode & SearchTokenizer.SEARCH ) > 0 )
            {
                // the string is used for filtering => split the string into tokens
                int start = 0;
                for( int at = 0; at < len; at++ )
                {
                    char chr = vals[i].charAt( at );
                    if( isDelimiter( chr ) )
                    {
                        // found a delimiter
                        if( at > start )
                        {
                            // add the previous text before the delimiter
                            set.add( vals[i].substring( start, at ) );
                        }
                        start = at + 1;
                        if( chr == '-' )
                        {
                            // special case for dashes
                            hadBindingDash = true;
                        }
                    }
                }
                if( start < len )
                {
                    // add the last text after the last delimiter
                    set.add( vals[i].substring( start, len ) );
                }
            }

            if( ( mode & SearchTokenizer.BOOSTING ) > 0 )
            {
                // the string is used for boosting => do not split the string (so it can be used in match phrases)
                // but trim it (so it can be used for filtering)
                int start = 0;
                int end = len;
                while( end > 0 && isDelimiter( vals[i].charAt( end - 1 ) ) )
                {
                    end--;
                }
                while( start < end && isDelimiter( vals[i].charAt( start ) ) )
                {
                    start++;
                }
                if( start < end )
                {
                    set.add( vals[i].substring( start, end ) );
                }
            }

            if( hadBindingDash && ( mode == INDEXING ) )
            {
                // the string contained dashes, so tokenize the replaced string again, but only for indexing
                addTo( set, vals[i].replace( "-", "" ), mode );
            }
        }
    }

    /**
     * Check if a character can be interpreted as delimiter.
     *
     * @param chr the character to test
     * @return true, if the character can be interpreted as delimiter, false otherwise.
     */
    protected boolean isDelimiter( char chr )
    {
        return ".,;:!?'\"()[]{}<>/\\|@-".indexOf( chr ) >= 0;
    }

    /**
     * Trim all elements, remove the empty ones and add the ASCII-flattened and the umlaut-replaced variant of
     * each element.
     *
     * @param val the elements to modify
     * @return the modified set.
     */
    protected @Nonnull Set<String> normalize( Set<String> val )
    {
        if( val.isEmpty() )
        {
            return val;
        }
        Iterator<String> it = val.iterator();
        val = new HashSet<String>();
        while( it.hasNext() )
        {
            String elm = it.next().trim();
            if( elm.isEmpty() )
            {
                // If the element is empty, not useful to search and can be removed
                continue;
            }
            val.add( elm );

            // Add the ASCII version of the string
            val.add( UmlautsUtils.flattenToAscii( elm ) );
            // Add the version with replaced umlauts
            val.add( UmlautsUtils.replaceUmlauts( elm ) );
        }
        return val;
    }
}
