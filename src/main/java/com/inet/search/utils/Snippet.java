package com.inet.search.utils;

import com.inet.shared.search.TextRange;

/**
 * This POJO contains the result of a created snippet from the Snippet util class.
 */
public class Snippet
{
    private String text;

    private TextRange range;

    public Snippet( String text, TextRange range )
    {
        this.text = text;
        this.range = range;
    }

    /**
     * @return the highlighted snippet text
     */
    public String getText()
    {
        return text;
    }

    /**
     * @return the original source range to highlight
     */
    public TextRange getRange()
    {
        return range;
    }
}
