package com.inet.shared.search;

/**
 * A range of characters in a text, from a start index (inclusive) to an end index (exclusive).
 */
public class TextRange
{
    private final int start;

    private final int end;

    /**
     * Creates a range.
     *
     * @param start the index of the first character, inclusive
     * @param end the index after the last character, exclusive
     */
    public TextRange( int start, int end )
    {
        this.start = start;
        this.end = end;
    }

    /**
     * @return the index of the first character, inclusive
     */
    public int getStart()
    {
        return start;
    }

    /**
     * @return the index after the last character, exclusive
     */
    public int getEnd()
    {
        return end;
    }

    /**
     * @return the number of characters in the range, end minus start
     */
    public int getLength()
    {
        return end - start;
    }
}
