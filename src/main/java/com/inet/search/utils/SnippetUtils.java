package com.inet.search.utils;

import com.inet.shared.search.TextRange;

import java.util.ArrayList;
import java.util.List;

/**
 * A util class, that contains helper methods to create and format snippets.
 */
public class SnippetUtils
{
    /**
     * Short the text if necessary to max length
     *
     * @param text the text
     * @param right true if the text should be cut at the next space after max length, otherwise at the last space
     *            before it
     * @param maxLength the position at which the text is cut if no space is found
     * @return the shorted text
     */
    public static String truncate( String text, boolean right, int maxLength )
    {
        if( text != null && text.length() > maxLength )
        {
            int end = right ? text.indexOf( ' ', maxLength ) : text.lastIndexOf( ' ', maxLength );
            if( end == -1 )
            {
                end = maxLength;
            }
            return text.substring( 0, end ) + "";
        }
        return text;
    }

    /**
     * Try to generate a context for the given text at the top hits.
     *
     * @param text a text
     * @param tokens the highlighted tokens to match as part of the words, all needs to be lowercase
     * @param maxLength the page content must be this long at max
     * @return the highlighted text
     */
    public static Snippet highlightExcerpt( String text, List<String> tokens, int maxLength )
    {
        if( text.length() <= maxLength )
        {
            return new Snippet( text, null );
        }

        // The simple text is built character by character, so that each of its characters knows the index in text
        // of the character that it comes from: an umlaut gives two.
        StringBuilder simple = new StringBuilder();
        List<Integer> origin = new ArrayList<>();
        for( int i = 0; i < text.length(); i++ )
        {
            String part = UmlautsUtils.flattenToAscii( UmlautsUtils.replaceUmlauts( text.substring( i, i + 1 ) ) ).toLowerCase();
            simple.append( part );
            for( int k = 0; k < part.length(); k++ )
            {
                origin.add( i );
            }
        }
        String simpleText = simple.toString();

        int min = 0;
        int max = 0;
        for( String token : tokens )
        {
            token = UmlautsUtils.flattenToAscii( UmlautsUtils.replaceUmlauts( token ) );
            int start = indexOfWordStart( simpleText, token );
            if( start >= 0 ) // at least one token in the text
            {
                min = max == 0 ? start : Math.min( min, start );
                max = Math.max( max, start + token.length() );
            }
        }
        if( max == 0 )
        {
            // no token was given
            max = maxLength - 1;
        }
        TextRange range;
        boolean matchBiggerThanText = max - min >= maxLength;
        if( matchBiggerThanText )
        {
            // cannot highlight the tokens => show from the first text
            int start = min + ( ( max - min ) - maxLength );
            int end = start + maxLength;
            int add = Math.min( simpleText.length() - end, 3 );
            start += add;
            end = Math.min( start + maxLength, simpleText.length() );
            range = new TextRange( start, end );
        }
        else
        {
            range = new TextRange( min, max );
            range = expandWindow( simpleText, range, maxLength );
        }

        // the range found in the simple text is cut from text
        range = new TextRange( origin.get( range.getStart() ), origin.get( range.getEnd() - 1 ) + 1 );
        StringBuilder sb = new StringBuilder();
        String text2 = applyReplacements( text );
        if( range.getStart() != 0 )
        {
            sb.append( '\u2026' );
        }
        sb.append( text2.substring( range.getStart(), range.getEnd() ) );
        if( text2.length() != range.getEnd() )
        {
            sb.append( '\u2026' );
        }

        text = sb.toString().replace( "", "" );
        return new Snippet( text, range );
    }

    /**
     * returns the index of token in text with a delimiter in front of it or zero if it starts at the beginning.
     *
     * @param text the text
     * @param token the token
     * @return the start index, or -1, if it doesnt contain the token
     */
    protected static int indexOfWordStart( String text, String token )
    {
        int start = text.indexOf( token );
        if( start == -1 )
        {
            return -1;
        }
        if( start == 0 )
        {
            return start;
        }
        while( start != -1 && !isDelimiter( text.charAt( start - 1 ) ) )
        {
            if( ( start + 1 ) >= text.length() )
            {
                // text is 1 character too short or exactly fits, this is most like the whole text will be returned
                return 0;
            }
            // skip if we are not a word start
            start = text.indexOf( token, start + 1 );
        }
        return start;
    }

    /**
     * @param char1 the character
     * @return true, if is delimiter
     */
    private static boolean isDelimiter( char char1 )
    {
        return "".contains( String.valueOf( char1 ) );
    }

    /**
     * Expands a range. The returned range is not bigger than {@code maxLength} and will start and end at word
     * boundaries if possible. It tries to position the increment in the middle but will try to avoid extending it
     * over the text borders.
     *
     * @param str the string one wants to be in
     * @param range the range, that must be inside
     * @param maxLength the range can be at max this long
     * @return the modified range
     */
    private static TextRange expandWindow( String str, TextRange range, int maxLength )
    {
        int increment = maxLength - range.getLength();
        if( increment <= 0 )
        {
            return range;
        }

        int end;
        int start;
        int leftSpace = range.getStart();
        int rightSpace = str.length() - range.getEnd();
        int halfIncrement = increment / 2;
        if( leftSpace <= halfIncrement )
        {
            // no left space to extend
            start = 0;
            // extend the right side more, so we reach again the same size
            increment = increment - ( range.getStart() - start );
            end = findEndIndex( str, range.getEnd(), increment );
        }
        else if( rightSpace <= halfIncrement )
        {
            // no right space to extend
            end = str.length();
            // extend the left side more, so we reach again the same size
            increment = increment - ( str.length() - range.getEnd() );
            start = findStartIndex( str, range.getStart(), increment );
        }
        else
        {
            // extend both sides the same
            start = findStartIndex( str, range.getStart(), halfIncrement );
            // extend the right side with the rest that the left side did not use
            increment = increment - ( range.getStart() - start );

            end = findEndIndex( str, range.getEnd(), increment );
        }

        return new TextRange( start, end );

    }

    /**
     * Find the end index in given str starting from {@code start} with the given length within the given str.
     * The end index will be set to the text length if the end index is over the end of the str.
     * <p>
     * The end will be modified to include the last word or skip it, not matter what will be more possible.
     *
     * @param str the str that contains the possible string to cut off
     * @param start the start index of the string in str
     * @param length the length of the possible string
     * @return the possible end index of given string
     */
    private static int findEndIndex( String str, int start, int length )
    {
        int end = start + length;

        end = end > str.length() ? str.length() : end;
        if( end != str.length() && !isDelimiter( str.charAt( end ) ) ) // not on boundaries
        {
            String cutString = str.substring( start, end );
            int wordLength = lastIndexOfDelimiter( cutString );
            boolean noDelimiterAvailable = wordLength == -1;
            boolean cutStringHasDelimiterAtStart = wordLength == 0;
            boolean wordLengthIsBiggerThanEndPart = wordLength > cutString.length() / 2;

            if( !noDelimiterAvailable && !cutStringHasDelimiterAtStart && wordLengthIsBiggerThanEndPart )
            {
                end = start + wordLength;
            }
        }
        return end;
    }

    /**
     * Find the start index in given text. <br>
     * The start index will be reset to zero, if it is negative.
     * <p>
     * The start will be modified to include the last word or skip it, not matter what will be more possible.
     *
     * @param str the str that contains the possible string to cut off
     * @param end the end of the possible string in str
     * @param length the max number of characters of the possible string
     * @return the possible start index of given string
     */
    private static int findStartIndex( String str, int end, int length )
    {
        int start = end - length;

        start = start < 0 ? 0 : start;
        if( start != 0 && !isDelimiter( str.charAt( start - 1 ) ) ) // not on boundaries
        {
            String cutString = str.substring( start, end );
            int wordStart = indexOfFirstDelimiter( cutString );
            boolean noDelimiterAvailable = wordStart == -1;
            boolean cutStringHasDelimiterAtEnd = wordStart == ( cutString.length() - 1 );
            boolean wordLengthIsBiggerThanStartPart = wordStart < cutString.length() / 2;

            if( !noDelimiterAvailable && !cutStringHasDelimiterAtEnd && wordLengthIsBiggerThanStartPart )
            {
                start = start + wordStart + 1;
            }
        }

        return start;
    }

    /**
     * Gets the index of the first delimiter in given str or -1 if there is no delimiter at all.
     * If there are delimiters, the index of the nearest delimiter to the left side will be returned.
     *
     * @param str the str that can contain delimiters
     * @return the index of the delimiter that is nearest to the left side, otherwise -1
     */
    private static int indexOfFirstDelimiter( String str )
    {
        int bestIndex = Integer.MAX_VALUE;
        for( int i = 0; i < ( "".length() ); i++ )
        {
            String delimiter = String.valueOf( "".charAt( i ) );
            int delimiterIndex = str.indexOf( delimiter );
            if( delimiterIndex != -1 )
            {
                if( delimiterIndex < bestIndex )
                {
                    bestIndex = delimiterIndex;
                }
            }
        }
        if( bestIndex == Integer.MAX_VALUE )
        {
            return -1;
        }
        return bestIndex;
    }

    /**
     * Gets the index of the last delimiter in given str or -1 if there is no delimiter at all.
     * If there are delimiters, the index of the nearest delimiter to the right side will be returned.
     *
     * @param str the str that can contain delimiters
     * @return the index of the delimiter that is nearest to the right side, otherwise -1
     */
    private static int lastIndexOfDelimiter( String str )
    {
        int bestIndex = -1;
        for( int i = 0; i < ( "".length() ); i++ )
        {
            String delimiter = String.valueOf( "".charAt( i ) );
            int d = str.lastIndexOf( delimiter );
            if( d > bestIndex )
            {
                bestIndex = d;
            }
        }
        return bestIndex;
    }

    /**
     * Applies the replacements to the text before a snippet is cut from it.
     *
     * @param text the text
     * @return the text with all replacements applied
     */
    public static String applyReplacements( String text )
    {
        String simpleText = text.replaceAll( "", "" );
        simpleText = simpleText.replaceAll( "", "" );

        simpleText = simpleText.replaceAll( "", "" );
        simpleText = simpleText.replaceAll( "", "" );
        simpleText = simpleText.replaceAll( "", "" );
        simpleText = simpleText.replaceAll( "", "" );
        simpleText = simpleText.replaceAll( "", "" );
        return simpleText;
    }
}
