/*
 * Turns phone numbers separated by semicolons or commas into search tokens. In SEARCH mode each
 * number adds its bare digits. In BOOSTING mode it also adds international and national spellings,
 * the raw text, and digit groups that are not a prefix of a collected token. All numbers share one
 * set, so later numbers are checked against the tokens of earlier ones.
 */
package com.inet.search.tokenizers;

import com.inet.lib.util.StringFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Tokenizer for phone numbers. This tokenizer can handle phone numbers like +49 / 123 123 123;+49 / 123 123 122 or
 * +49 123 123 124-123
 */
public class PhoneSearchTokenizer implements SearchTokenizer
{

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
        // The pattern is a regex alternation, so only ';' and ',' separate numbers.
        List<String> numbers = splitNonEmpty( object.toString(), ";|," );
        for( String rawNumber : numbers )
        {
            String clean = digitsOnly( rawNumber );
            if( StringFunctions.isEmpty( clean ) )
            {
                continue;
            }
            if( ( mode & SEARCH ) > 0 )
            {
                set.add( clean );
            }
            if( ( mode & BOOSTING ) > 0 )
            {
                String signedClean = digitsWithSign( rawNumber );

                int len = clean.length();
                // With INDEXING and "+49 / 123 456", clean is 49123456, so this adds +49123456 and
                // 0049123456, and the +49 check adds 0123456.
                if( signedClean.startsWith( "+" ) )
                {
                    // add all formats for this phone to the numbers set
                    set.add( "+" + clean );
                    set.add( "00" + clean );
                    if( rawNumber.startsWith( "+49" ) )
                    {
                        set.add( "0" + clean.substring( 2, len ) );
                    }
                }
                else if( clean.startsWith( "00" ) )
                {
                    // A 00 prefix is rewritten the other way: 0049123 gives +49123 and 49123, and
                    // 0049 also yields the national form 0123.
                    set.add( "+" + clean.substring( 2, len ) );
                    set.add( clean.substring( 2, len ) );

                    if( clean.startsWith( "0049" ) )
                    {
                        set.add( "0" + clean.substring( 4, len ) );
                    }
                }
                set.add( rawNumber );
                // In the +49 example the groups 49, 123 and 456 are tried; 49 is dropped because
                // 49123456 starts with it.
                set.addAll( collectNewNumbers( set, rawNumber ) );
            }
        }
        return set;
    }

    /**
     * Returns the digit groups of rawNumber that are neither in known nor a prefix of any known
     * token, each only once.
     */
    private List<String> collectNewNumbers( Set<String> known, String rawNumber )
    {
        List<String> newNumbers = new ArrayList<>();
        for( String val : splitDigitGroups( rawNumber ) )
        {
            if( !known.contains( val ) && !newNumbers.contains( val ) )
            {
                boolean allDifferent = true;
                for( String str : known )
                {
                    if( str.startsWith( val ) )
                    {
                        allDifferent = false;
                    }
                }
                if( allDifferent )
                {
                    newNumbers.add( val );
                }
            }
        }
        return newNumbers;
    }

    private List<String> splitDigitGroups( String rawNumber )
    {
        String numbers = rawNumber.replaceAll( "[^0-9]+", " " );
        return splitNonEmpty( numbers, " " );
    }

    private List<String> splitNonEmpty( String val, String splitPattern )
    {
        ArrayList<String> result = new ArrayList<>( Arrays.asList( val.split( splitPattern ) ) );

        // Walking backwards lets entries be removed without shifting the indices still to visit;
        // this drops the empty string that split yields for a leading separator.
        for( int i = result.size() - 1; i >= 0; i-- )
        {
            if( result.get( i ).isEmpty() )
            {
                result.remove( i );
            }
        }
        return result;
    }

    private String digitsOnly( String phoneNumber )
    {
        return phoneNumber.replaceAll( "[^0-9]+", "" );
    }

    private String digitsWithSign( String phoneNumber )
    {
        String result = digitsOnly( phoneNumber );
        // The sign counts when the first digit-or-plus character is '+', so "(+49) 1" is treated
        // as signed.
        if( digitsAndPlus( phoneNumber ).startsWith( "+" ) )
        {
            result = "+" + result;
        }
        return result;
    }

    private String digitsAndPlus( String phoneNumber )
    {
        return phoneNumber.replaceAll( "[^0-9+]", "" );
    }
}
