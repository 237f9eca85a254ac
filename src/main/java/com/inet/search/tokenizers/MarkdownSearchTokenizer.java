/*
 * Extracts searchable words from markdown by parsing the text and keeping only its plain-text
 * pieces and the alt text of links; other markdown tokens add nothing. Words are split by the
 * inherited addTo under the given mode, and the collected set then goes through normalize, which
 * trims, drops empty entries and adds flattened and umlaut-replaced variants.
 */
package com.inet.search.tokenizers;

import com.inet.lib.markdown.LinkMarkDownToken;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.TextMarkDownToken;
import com.inet.lib.markdown.parser.MarkDownParser;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tokenizer for markdown objects, ignores markdown tokens and joins all text into one list again.
 */
public class MarkdownSearchTokenizer extends TextSearchTokenizer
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
        HashSet<String> set = new HashSet<>();
        MarkDownParser parser = new MarkDownParser( object.toString() );
        for( MarkDownToken token : parser.tokenize() )
        {
            if( token instanceof TextMarkDownToken )
            {
                addTo( set, token.getReplaceText(), mode );
            }
            else if( token instanceof LinkMarkDownToken )
            {
                String alt = ( (LinkMarkDownToken)token ).getAlt();
                // Links without alt text add no tokens, and the link target itself is never
                // tokenized.
                if( alt != null && !alt.isEmpty() )
                {
                    addTo( set, alt, mode );
                }
            }
        }
        return normalize( set );
    }
}
