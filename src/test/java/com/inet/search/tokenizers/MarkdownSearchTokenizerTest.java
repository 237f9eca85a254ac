package com.inet.search.tokenizers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

public class MarkdownSearchTokenizerTest
{
    /**
     * The words of a Markdown text are indexed without the markup: split on blanks and punctuation, a binding dash
     * also removed, umlauts also flattened.
     */
    @Test
    public void indexesWords()
    {
        Set<String> tokens = new MarkdownSearchTokenizer().tokens( "# Title\n\nSome **bold** e-mail to Jörg, see [the link](http://example.com).", SearchTokenizer.INDEXING );
        for( String token : new String[] { "Title", "Some", "bold", "e", "mail", "email", "e-mail", "Jörg", "Jorg", "link" } )
        {
            assertTrue( tokens.contains( token ), token + " in " + tokens );
        }
        assertFalse( tokens.contains( "**bold**" ), tokens.toString() );
        assertFalse( tokens.contains( "Jörg," ), tokens.toString() );
    }
}
