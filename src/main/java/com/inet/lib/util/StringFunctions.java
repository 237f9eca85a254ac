package com.inet.lib.util;

import com.inet.http.servlet.ClientLocale;

import java.text.Collator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper functions for strings.
 */
public class StringFunctions
{
    private StringFunctions()
    {
        // static members only
    }

    /**
     * Checks whether a string is null or holds only white space, that is whether it is empty after trim.
     *
     * @param str the string to check
     * @return true if null, empty or white space only
     */
    public static boolean isEmpty( @Nullable String str )
    {
        if( str == null )
        {
            return true;
        }
        for( int i = 0; i < str.length(); i++ )
        {
            if( str.charAt( i ) > ' ' )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The string form of a value.
     *
     * @param value any value
     * @return null for null, else the value's toString
     */
    @Nullable
    public static String stringValueOf( @Nullable Object value )
    {
        return value == null ? null : value.toString();
    }

    /**
     * Encodes a text for HTML, line breaks become {@code <br>}.
     *
     * @param text the plain text
     * @return the encoded text, null for null
     * @see #encodeHTML(String, boolean)
     */
    @Nullable
    public static String encodeHTML( @Nullable String text )
    {
        return encodeHTML( text, true );
    }

    /**
     * Encodes a text for HTML: the characters {@code < > & " '} become entities. With lineBreaks, each line break
     * ({@code \r\n}, {@code \n} or {@code \r}) becomes {@code <br>}; without, line breaks stay as they are, as in a
     * {@code <pre>} block.
     *
     * @param text the plain text
     * @param lineBreaks true to turn line breaks into {@code <br>}
     * @return the encoded text, null for null
     */
    @Nullable
    public static String encodeHTML( @Nullable String text, boolean lineBreaks )
    {
        if( text == null )
        {
            return null;
        }
        StringBuilder builder = new StringBuilder( text.length() + 16 );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            switch( c )
            {
                case '<':
                    builder.append( "&lt;" );
                    break;
                case '>':
                    builder.append( "&gt;" );
                    break;
                case '&':
                    builder.append( "&amp;" );
                    break;
                case '"':
                    builder.append( "&quot;" );
                    break;
                case '\'':
                    builder.append( "&#39;" );
                    break;
                case '\r':
                    if( lineBreaks && i + 1 < text.length() && text.charAt( i + 1 ) == '\n' )
                    {
                        // \r\n is one line break, the \n follows
                        break;
                    }
                    builder.append( lineBreaks ? "<br>" : "\r" );
                    break;
                case '\n':
                    builder.append( lineBreaks ? "<br>" : "\n" );
                    break;
                default:
                    builder.append( c );
            }
        }
        return builder.toString();
    }

    /**
     * Decodes the character references of an HTML text: the named entities {@code &lt; &gt; &amp; &quot; &apos;
     * &nbsp;} and the numeric ones {@code &#65;} and {@code &#x41;}. Other text, also an unknown or broken reference,
     * stays as it is.
     *
     * @param html the HTML text without tags
     * @return the plain text
     */
    @Nonnull
    public static String decodeHTML( @Nonnull String html )
    {
        int amp = html.indexOf( '&' );
        if( amp < 0 )
        {
            return html;
        }
        StringBuilder builder = new StringBuilder( html.length() );
        int last = 0;
        while( amp >= 0 )
        {
            int semicolon = html.indexOf( ';', amp + 1 );
            if( semicolon < 0 )
            {
                break;
            }
            String decoded = decodeEntity( html.substring( amp + 1, semicolon ) );
            if( decoded == null )
            {
                amp = html.indexOf( '&', amp + 1 );
                continue;
            }
            builder.append( html, last, amp ).append( decoded );
            last = semicolon + 1;
            amp = html.indexOf( '&', last );
        }
        builder.append( html, last, html.length() );
        return builder.toString();
    }

    /**
     * Decodes the name of one character reference.
     *
     * @param name the text between '&amp;' and ';'
     * @return the character(s) or null if not a known reference
     */
    @Nullable
    private static String decodeEntity( @Nonnull String name )
    {
        switch( name )
        {
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "amp":
                return "&";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            case "nbsp":
                return "\u00A0";
            default:
        }
        if( name.length() < 2 || name.charAt( 0 ) != '#' )
        {
            return null;
        }
        try
        {
            boolean hex = name.charAt( 1 ) == 'x' || name.charAt( 1 ) == 'X';
            int codePoint = Integer.parseInt( name.substring( hex ? 2 : 1 ), hex ? 16 : 10 );
            return Character.isValidCodePoint( codePoint ) ? new String( Character.toChars( codePoint ) ) : null;
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }

    /**
     * A message of an exception to show to a user: the message of the throwable or, if it has none or only repeats
     * its cause, the message of the cause; the class name for a throwable without any message.
     *
     * @param th the throwable
     * @return the message, never null
     */
    @Nonnull
    public static String getUserFriendlyErrorMessage( @Nonnull Throwable th )
    {
        Throwable current = th;
        while( true )
        {
            String msg = current.getMessage();
            Throwable cause = current.getCause();
            // new RuntimeException( cause ) takes cause.toString() as its message
            boolean repeatsCause = cause != null && msg != null && msg.equals( cause.toString() );
            if( !isEmpty( msg ) && !repeatsCause )
            {
                return msg;
            }
            if( cause == null || cause == current )
            {
                return isEmpty( msg ) ? current.getClass().getSimpleName() : msg;
            }
            current = cause;
        }
    }

    /**
     * A collator to sort texts for the locale of the current client.
     *
     * @return a new collator for the thread's locale
     */
    @Nonnull
    public static Collator getCollator()
    {
        return Collator.getInstance( ClientLocale.getThreadLocale() );
    }
}
