package com.inet.search.utils;

import java.text.Normalizer;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Makes variants of a text without accents and umlauts, so that a search finds "Müller" also as "muller" and
 * "mueller".
 */
public class UmlautsUtils
{
    /**
     * The combining marks that a canonical decomposition splits off a base letter.
     */
    private static final Pattern MARKS = Pattern.compile( "\\p{M}+" );

    /**
     * Remove the accents and umlaut dots of all letters, "Müller" gives "Muller".
     *
     * @param text the text
     * @return the text without combining marks
     */
    public static @Nonnull String flattenToAscii( @Nonnull String text )
    {
        if( isAscii( text ) )
        {
            return text;
        }
        return MARKS.matcher( Normalizer.normalize( text, Normalizer.Form.NFD ) ).replaceAll( "" );
    }

    /**
     * Write the German umlauts and sharp s with two letters, "Müller" gives "Mueller" and "Straße" gives "Strasse".
     *
     * @param text the text
     * @return the text with replaced umlauts
     */
    public static @Nonnull String replaceUmlauts( @Nonnull String text )
    {
        if( isAscii( text ) )
        {
            return text;
        }
        StringBuilder builder = new StringBuilder( text.length() + 8 );
        for( int i = 0; i < text.length(); i++ )
        {
            char chr = text.charAt( i );
            switch( chr )
            {
                case 'ä':
                    builder.append( "ae" );
                    break;
                case 'ö':
                    builder.append( "oe" );
                    break;
                case 'ü':
                    builder.append( "ue" );
                    break;
                case 'Ä':
                    builder.append( "Ae" );
                    break;
                case 'Ö':
                    builder.append( "Oe" );
                    break;
                case 'Ü':
                    builder.append( "Ue" );
                    break;
                case 'ß':
                    builder.append( "ss" );
                    break;
                default:
                    builder.append( chr );
            }
        }
        return builder.toString();
    }

    /**
     * @param text the text
     * @return true if every character of the text is ASCII and nothing is to replace
     */
    private static boolean isAscii( @Nonnull String text )
    {
        for( int i = 0; i < text.length(); i++ )
        {
            if( text.charAt( i ) > 127 )
            {
                return false;
            }
        }
        return true;
    }
}
