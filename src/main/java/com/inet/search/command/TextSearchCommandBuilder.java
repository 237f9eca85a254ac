package com.inet.search.command;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SuggestedTag;
import com.inet.search.tokenizers.SearchTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns the text of a search field into a {@link SearchCommand}.
 * <ul>
 * <li>Words are free text: each must start a word of a free text tag.</li>
 * <li>"field:value" searches the values of a field that start with the value; "field:'a b'" the values equal to the
 * quoted text, or for a text field whose values are split into words the values that hold its words in this order. The
 * field is the tag name or its display name, with or without blanks; the last words before the colon that name a field
 * are the field, the words before them are free text.</li>
 * <li>An operator before a value: "*" contains, "&gt;", "&gt;=", "&lt;", "&lt;=" compare, "&lt;&gt;" and "!=" unequal.
 * </li>
 * <li>A date field reads dates of the client's locale, ranges "a-b" and relative values like "7d".</li>
 * <li>"or", "|" and "||" between two terms make them alternatives.</li>
 * <li>Quoted text without a field is a phrase.</li>
 * </ul>
 */
public class TextSearchCommandBuilder
{
    private static final Pattern BLANKS = Pattern.compile( "\\s+" );

    private static final Pattern NOT_IN_FIELD_NAME = Pattern.compile( "[\\s:'\"]+" );

    /**
     * The operators in the order in which they are tried at the start of a word, longer ones first.
     */
    private static final String[] OPERATORS = { ">=", "<=", "<>", "!=", "*", ">", "<" };

    @Nonnull
    private final IndexSearchEngine<?> engine;

    @Nonnull
    private final String text;

    private AndSearchExpression expression;

    /**
     * The tag of a field whose value is still to come, or null.
     */
    private SuggestedTag field;

    /**
     * The operator typed for the next value, or null.
     */
    private SearchTermOperator operator;

    /**
     * True after an "or" until the next expression.
     */
    private boolean or;

    /**
     * Create a builder.
     *
     * @param engine the engine whose tags the fields name
     * @param text the search text
     */
    public TextSearchCommandBuilder( @Nonnull IndexSearchEngine<?> engine, @Nonnull String text )
    {
        this.engine = engine;
        this.text = text;
    }

    /**
     * Build the command from the text.
     *
     * @return the command
     */
    public @Nonnull SearchCommand build()
    {
        SearchCommand command = new SearchCommand();
        expression = command.getSearchExpression();
        field = null;
        operator = null;
        or = false;
        ConditionLexer lexer = new ConditionLexer( text );
        for( int kind = lexer.nextToken(); kind != ConditionLexer.END; kind = lexer.nextToken() )
        {
            String token = lexer.getToken();
            switch( kind )
            {
                case ConditionLexer.FIELDNAME:
                    List<String> words = words( token );
                    // the longest run of last words that names a field; without one all words are text
                    SuggestedTag tag = null;
                    int start = -1;
                    while( tag == null && ++start < words.size() )
                    {
                        tag = findField( String.join( " ", words.subList( start, words.size() ) ) );
                    }
                    for( int i = 0; i < start; i++ )
                    {
                        word( words.get( i ) );
                    }
                    if( tag != null )
                    {
                        // a field without a value is dropped
                        field = tag;
                        operator = null;
                    }
                    break;
                case ConditionLexer.TOKENS:
                    for( String word : words( token ) )
                    {
                        word( word );
                    }
                    break;
                case ConditionLexer.QUOTE:
                    value( token, true );
                    break;
                case ConditionLexer.OPERATOR:
                    operator = toOperator( token );
                    break;
                default:
                    throw new IllegalStateException( "Token kind: " + kind );
            }
        }
        return command;
    }

    /**
     * Handle a word: an alternative marker, an operator, or a value with an operator before it.
     *
     * @param word the word, not empty
     */
    private void word( @Nonnull String word )
    {
        if( field == null && (word.equalsIgnoreCase( "or" ) || word.equals( "|" ) || word.equals( "||" )) )
        {
            or = true;
            return;
        }
        for( String op : OPERATORS )
        {
            if( word.startsWith( op ) )
            {
                operator = toOperator( op );
                word = word.substring( op.length() );
                break;
            }
        }
        if( !word.isEmpty() )
        {
            value( word, false );
        }
    }

    /**
     * Add the expression for a value of the pending field, or for free text.
     *
     * @param value the value
     * @param quoted true if the value was quoted
     */
    private void value( @Nonnull String value, boolean quoted )
    {
        SearchTermOperator op = operator != null ? operator : quoted ? SearchTermOperator.Equals : SearchTermOperator.StartsWith;
        SearchExpression next;
        if( field != null )
        {
            if( field.getDataType() == SearchDataType.Date )
            {
                next = DateConditionParser.parseDateCondition( field.getTag(), op, value, false );
            }
            else if( quoted && operator == null && field.getDataType() == SearchDataType.String && field instanceof SearchTag
                     && ((SearchTag)field).getTokenizer().tokens( value, SearchTokenizer.SEARCH ).size() > 1 )
            {
                // the tag holds the single words of its values, so the quoted words are a phrase in its values
                next = new PhraseSearchExpression( field.getTag(), value );
            }
            else
            {
                next = new SearchCondition( field.getTag(), op, value, true );
            }
        }
        else if( quoted && operator == null )
        {
            next = new PhraseSearchExpression( value );
        }
        else
        {
            next = new SearchCondition( null, op, value, true );
        }
        field = null;
        operator = null;
        int last = expression.size() - 1;
        if( or && last >= 0 )
        {
            SearchExpression previous = expression.get( last );
            if( previous.getType() != SearchExpression.Type.Or )
            {
                OrSearchExpression alternatives = new OrSearchExpression();
                alternatives.add( previous );
                expression.set( last, alternatives );
                previous = alternatives;
            }
            ((OrSearchExpression)previous).add( next );
        }
        else
        {
            expression.add( next );
        }
        or = false;
    }

    /**
     * Find the tag or token matcher that a field name names: its tag name, its display name or its normalized display
     * name, ignoring case.
     *
     * @param name the field name
     * @return the tag, or null if none matches
     */
    @Nullable
    private SuggestedTag findField( @Nonnull String name )
    {
        List<SuggestedTag> tags = new ArrayList<>( engine.getTags() );
        tags.addAll( engine.getTokenMatcher() );
        for( SuggestedTag tag : tags )
        {
            if( tag.getTag().equalsIgnoreCase( name ) || tag.getDisplayName().equalsIgnoreCase( name )
                || normalizedTagDisplayName( tag.getDisplayName() ).equalsIgnoreCase( name ) )
            {
                return tag;
            }
        }
        return null;
    }

    /**
     * @param token a token of the lexer
     * @return its words split on blanks
     */
    @Nonnull
    private static List<String> words( @Nonnull String token )
    {
        List<String> words = new ArrayList<>();
        for( String word : BLANKS.split( token.trim() ) )
        {
            if( !word.isEmpty() )
            {
                words.add( word );
            }
        }
        return words;
    }

    /**
     * @param operator the typed operator
     * @return its search operator
     */
    @Nonnull
    private static SearchTermOperator toOperator( @Nonnull String operator )
    {
        switch( operator )
        {
            case "*":
                return SearchTermOperator.Contains;
            case ">":
                return SearchTermOperator.GT;
            case ">=":
                return SearchTermOperator.GE;
            case "<":
                return SearchTermOperator.LT;
            case "<=":
                return SearchTermOperator.LE;
            case "<>":
            case "!=":
                return SearchTermOperator.Unequals;
            default:
                throw new IllegalArgumentException( "Operator: " + operator );
        }
    }

    /**
     * Write a field as it is typed: the display name of its tag without blanks, and the colon.
     *
     * @param result the phrase that is written
     * @param engine the engine whose tags the field names
     * @param generic true to write the tag name in place of the display name
     * @param tag the tag name
     */
    static void appendField( @Nonnull StringBuilder result, @Nonnull IndexSearchEngine<?> engine, boolean generic, @Nonnull String tag )
    {
        SearchTag searchTag = generic ? null : engine.getTag( tag );
        result.append( normalizedTagDisplayName( searchTag != null ? searchTag.getDisplayName() : tag ) ).append( ':' );
    }

    /**
     * The form of a display name that can be typed as a field name: without blanks, colons and quotes. "Last Access"
     * gives "LastAccess".
     *
     * @param displayName the display name of a tag
     * @return the field name
     */
    public static @Nonnull String normalizedTagDisplayName( @Nonnull String displayName )
    {
        return NOT_IN_FIELD_NAME.matcher( displayName ).replaceAll( "" );
    }
}
