package com.inet.persistence.spi;

import com.inet.logging.EventLog;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static helper functions.
 */
public abstract class PersistenceHelper
{

    /**
     * The persistence uses this format for {@link java.time.Instant} objects.
     */
    public static final DateTimeFormatter ISO_INSTANT =
        DateTimeFormatter.ofPattern( "yyyy-MM-dd'T'HH:mm:ss.SSSX" ).withZone( ZoneOffset.UTC );

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private PersistenceHelper()
    {
        // Nothing
    }

    /**
     * Validate the name for a entry.
     * <ul>
     * <li>empty string is the root
     * <li>only letters, digits and the characters <tt> ()-_,./</tt> are allowed; a <tt>.</tt> or a <tt>/</tt> must not be doubled
     * <li>simple path are separated by '/' and a trailing '/' is removed. If the path is not absolute it will be added to root.
     * <li>the name of an entry must not have more than 100 characters
     * </ul>
     *
     * @param key the key to check
     * @return the cleaned up key -> always with a leading '/'
     * @throws IllegalArgumentException in case of error
     */
    public static @Nonnull
    String checkName(String key) throws IllegalArgumentException
    {
        Objects.requireNonNull( key );
        // Backslashes are normalized first, so "a\b" is validated and returned as "/a/b".
        key = key.replace( '\\', '/' );
        int len = key.length();
        // Starts as 0 so the first character is never treated as a repeat of a previous '.' or
        // '/'.
        char lastChar = 0;
        for( int i = 0; i < len; i++ )
        {
            char ch = key.charAt( i );
            switch( ch )
            {
                // A single '.' is allowed, but two in a row are rejected anywhere in the key, so
                // ".." parent references never pass.
                case '.':
                    if( i > 0 && lastChar == '.' )
                    {
                        throw new IllegalArgumentException( "Invalid persistence key: " + key );
                    }
                    break;
                case '*':
                case ':':
                case '?':
                    throw new IllegalArgumentException( "Invalid persistence key: " + key );
                case ' ':
                case '-':
                case '(':
                case ')':
                case '_':
                case ',':
                    break;
                case '/':
                    if( i > 0 && lastChar == '/' )
                    {
                        throw new IllegalArgumentException( "Invalid persistence key: " + key );
                    }
                    break;
                // Accepts any Unicode letter or digit, not only ASCII.
                default:
                    if( !Character.isLetterOrDigit( ch ) )
                    {
                        throw new IllegalArgumentException( "Invalid persistence key: " + key );
                    }
            }
            lastChar = ch;
        }
        // Only one trailing '/' can exist because "//" was rejected above; a lone "/" is kept as
        // the root. Example: "a/b/" becomes "a/b", then "/a/b".
        if( len > 1 && lastChar == '/' )
        {
            key = key.substring( 0, len - 1 );
        }
        // An empty key becomes "/", the root.
        if( key.isEmpty() || key.charAt( 0 ) != '/' )
        {
            key = "/" + key;
        }
        // Only the last segment is limited; the root counts as 0. Example: "/abc/defg" gives 4.
        int keyLen = key.length() == 1 ? 0 : key.substring( key.lastIndexOf( '/' ) + 1 ).length();
        if( keyLen > 100 )
        {
            throw new IllegalArgumentException( "Invalid persistence key: " + key + ". The length of the last segment must not exceed 100 characters." );
        }
        return key;
    }

    /**
     * Resolve a child name to a parent path.
     *
     * @param parent the parent path. May be the root or need to starts with an '/'
     * @param child the child name or an absolute path
     * @return the path of the child
     */
    public static @Nonnull
    String resolve( @Nonnull String parent, @Nonnull String child )
    {
        // A child starting with '/' is absolute and replaces the parent; otherwise it is appended
        // with exactly one separator.
        if( !child.startsWith( "/" ) )
        {
            if( parent.endsWith( "/" ) )
            {
                child = parent + child;
            }
            else
            {
                child = parent + '/' + child;
            }
        }
        for( ;; )
        {
            // Stops at index 0 too, so a leading "/../" cannot climb above the root and is left as
            // is. Example: "/a/b/../c" becomes "/a/" + "c" = "/a/c".
            int ind = child.indexOf( "/../" );
            if( ind <= 0 )
            {
                break;
            }
            // collapse /*/../
            child = child.substring( 0, child.lastIndexOf( '/', ind - 1 ) + 1 ) + child.substring( ind + 4, child.length() );
        }
        // A trailing "/.." drops the previous segment but keeps its slash. Example: "/a/b/.."
        // becomes "/a/".
        if( child.endsWith( "/.." ) )
        {
            // collapse /*/../
            int ind = child.length() - 3;
            if( ind > 0 )
            {
                child = child.substring( 0, child.lastIndexOf( '/', ind - 1 ) + 1 );
            }
        }
        return child;
    }

    /**
     * Resolve the parent path.
     *
     * @param path the path with the child
     * @return the path of the parent, or null if the path has no parent
     */
    public static String getParentPath( @Nonnull String path )
    {
        // The search starts before the last character, so a trailing '/' of the path itself is
        // ignored. Examples: "/a/b" gives "/a", "/a" gives "/", "/" or a name without '/' gives
        // null.
        int ind = path.lastIndexOf( '/', path.length() - 2 );
        if( ind < 0 )
        {
            return null;
        }
        return ind == 0 ? "/" : path.substring( 0, ind );
    }

    /**
     * Resolve the name/title of the last part.
     *
     * @param path the path with the child
     * @return the name
     */
    public static @Nonnull
    String getName( @Nonnull String path )
    {
        // Returns "" for "/" or for a path ending with '/'.
        return path.substring( path.lastIndexOf( '/' ) + 1 );
    }

    /**
     * Convert a simple search pattern to a regular expression. This function has a restricted support for glob. In search
     * patterns the following characters (wildcards) have special meaning:
     * <ul>
     * <li><tt>*</tt><br/>
     * This matches for zero or more characters. It's not limited to the current path level.
     * <li><tt>?</tt><br/>
     * This matches for any single character
     * <li><tt>[...]</tt><br/>
     * A character class that is passed through to the regular expression.
     * </ul>
     * All other characters are matched literally.
     *
     * @param pattern The search pattern
     * @return the pattern converted to a regular expression that works with the normal Java {@link java.util.regex.Pattern} class.
     */
    public static String searchPatternToRegex( String pattern )
    {
        StringBuilder sb = new StringBuilder();
        // Only the start is anchored; no '$' is appended.
        sb.append( '^' );
        // Literal runs are wrapped in \Q...\E; this flag tracks an open \Q so each wildcard closes
        // it first. Example: "a*b?" becomes "^\Qa\E.*\Qb\E.{1}".
        boolean escapeOpen = false;
        int len = pattern.length();
        charLoop: for( int i = 0; i < len; i++ )
        {
            char c = pattern.charAt( i );
            switch( c )
            {
                case '*':
                    if( escapeOpen )
                    {
                        escapeOpen = false;
                        sb.append( "\\E" );
                    }
                    sb.append( ".*" );
                    continue charLoop;

                case '?':
                    if( escapeOpen )
                    {
                        escapeOpen = false;
                        sb.append( "\\E" );
                    }
                    // Consecutive '?' are merged into one quantifier, so "???" becomes ".{3}".
                    int count = 1;
                    while( i + 1 < len && pattern.charAt( i + 1 ) == '?' )
                    {
                        i++;
                        count++;
                    }
                    sb.append( ".{" ).append( count ).append( '}' );
                    continue charLoop;

                // The class is copied verbatim up to the first ']' and is not quoted; every '[' in
                // the pattern must be closed by a ']'.
                case '[':
                    if( escapeOpen )
                    {
                        escapeOpen = false;
                        sb.append( "\\E" );
                    }
                    sb.append( c );
                    for( ;; )
                    {
                        i++;
                        c = pattern.charAt( i );
                        sb.append( c );
                        if( c == ']' )
                        {
                            break;
                        }
                    }
                    continue charLoop;

                default:
                    break;
            }
            if( !escapeOpen )
            {
                escapeOpen = true;
                sb.append( "\\Q" );
            }
            sb.append( c );
        }
        if( escapeOpen )
        {
            sb.append( "\\E" );
        }
        return sb.toString();
    }

    /**
     * Write {@link com.inet.logging.EventLog.EventData} to the {@link StringBuilder} in CSV format.
     *
     * @param sb the content
     * @param e the event to write
     */
    public static void appendTo( StringBuilder sb, EventLog.EventData e )
    {
        // Timestamp in UTC with milliseconds; the 'X' offset prints as "Z".
        ISO_INSTANT.formatTo( Instant.ofEpochMilli( e.getTimeMillis() ), sb );
        sb.append( ',' );
        // Without an account both the ID and the display-name columns stay empty, so the column
        // count is the same as with an account.
        if( e.getAccount() == null )
        {
            sb.append( ',' );
        }
        else
        {
            appendQuotedString( sb, e.getAccount().getID().toString() );
            sb.append( ',' );
            appendQuotedString( sb, e.getAccount().getDisplayName() );
        }
        sb.append( ',' );
        appendQuotedString( sb, e.getEvent() );
        sb.append( ',' );
        appendQuotedString( sb, e.getMessage() );
        sb.append( ',' );
        appendQuotedString( sb, e.getData() );
        if( e.getExtraColumns() != null )
        {
            for( Object obj : e.getExtraColumns() )
            {
                sb.append( ',' );
                if( obj != null )
                {
                    // Numbers are written unquoted; a null extra column leaves an empty cell.
                    if( obj instanceof Number )
                    {
                        sb.append( obj );
                    }
                    else
                    {
                        appendQuotedString( sb, obj.toString() );
                    }
                }
            }
        }
    }

    /**
     * Append a string escaped for CSV.
     *
     * @param sb the content
     * @param text the string to escape
     */
    public static void appendQuotedString( @Nonnull StringBuilder sb, @Nullable String text )
    {
        // Null writes nothing, giving an empty cell, while "" writes two quotes.
        if( text == null )
        {
            return;
        }
        sb.append( '"' );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            // An embedded quote is doubled per CSV rules. Example: a"b is written as "a""b".
            if( c == '"' )
            {
                sb.append( '"' );
            }
            sb.append( c );
        }
        sb.append( '"' );
    }

}
