package com.inet.search.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

public class SnippetUtilsTest
{
    /**
     * The token is found in the text with its umlauts written as two letters, and the snippet is cut from the text
     * at the same place.
     */
    @Test
    public void snippetOfTextWithUmlauts()
    {
        Snippet snippet = SnippetUtils.highlightExcerpt( "Übergrößenträger", List.of( "übergrößenträger" ), 10 );
        assertEquals( "\u2026ßenträger", snippet.getText() );
        assertEquals( 7, snippet.getRange().getStart() );
    }
}
