package com.inet.search.tokenizers;

import com.inet.lib.util.StringFunctions;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Tokenizer for Html objects, ignores html-tags and joins all tokens into one list again.
 */
public class HtmlSearchTokenizer extends TextSearchTokenizer
{
    private final static Set<String> skippedTags = new HashSet<>( Arrays.asList( "head", "script", "title", "applet" ) );

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> tokens( @Nullable Object object, int mode )
    {
        if( object == null )
        {
            return Collections.emptySet();
        }
        HashSet<String> set = new HashSet<>();
        String val = object.toString();
        int tagOpen = -1;
        int lastTagClosed = 0;
        int ignoreText = 0;
        int maxAt = val.length();
        for( int at = 0; at < maxAt; at++ )
        {
            switch( val.charAt( at ) )
            {
                case '<':
                    if( ignoreText > 0 )
                    {
                        // ignore all content until a tag that is not in the skippedTags
                        // it will be also not skiped if we have nested skip tags
                        ignoreText--;
                    }
                    else if( at > lastTagClosed )
                    {
                        addTo( set, StringFunctions.decodeHTML( val.substring( lastTagClosed, at ) ), mode );
                    }
                    tagOpen = at;
                    break;
                case '>':
                    if( tagOpen < 0 )
                    {
                        // no open tag => skip
                        break;
                    }
                    String[] elements = val.substring( tagOpen + 1, at ).split( " " );
                    if( elements.length > 0 )
                    {
                        String tagName = elements[0].toLowerCase();
                        if( skippedTags.contains( tagName ) )
                        {
                            ignoreText++;
                        }
                        else if( "body".equals( tagName ) )
                        {
                            ignoreText = 0;
                        }
                    }
                    lastTagClosed = at + 1;
                    tagOpen = -1;
                    break;
                default:
                    break;
            }
        }
        if( maxAt > lastTagClosed )
        {
            // add the last text after the last closed tag
            addTo( set, StringFunctions.decodeHTML( val.substring( lastTagClosed, maxAt ) ), mode );
        }
        return normalize( set );
    }
}
