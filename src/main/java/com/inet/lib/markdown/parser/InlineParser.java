/*
 * Turns one run of MarkDown text into inline tokens appended to a caller's list. A single forward
 * pass emits marker tokens for breaks, emphasis openers, links, images, autolinks and code spans,
 * and flushes the plain text between them. parse then runs processEmphasis over the tokens added
 * in this call: each opener is paired with a later identical token that becomes its closer, or is
 * turned back into literal text. Link labels are parsed by a fresh instance in nested mode that
 * writes into the same list, which keeps URL and e-mail scanning out of them. textStart and
 * tokenStart mark where the pending text starts and ends, and every emit goes through addToken so
 * they stay in step.
 */
package com.inet.lib.markdown.parser;

import com.inet.lib.json.FastStringReader;
import com.inet.lib.markdown.LinkMarkDownToken;
import com.inet.lib.markdown.MarkDownExtension;
import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;
import com.inet.lib.markdown.TextMarkDownToken;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Context for parsing in text lines in the MarkDown format.
 */
class InlineParser {

    /**
     * Whole input; every text token is a substring of it, cut by reader positions.
     */
    private final String              source;

    /**
     * Shared read position; readChar, peekChar and unreadChar all move it, and the sub-parsers
     * reset it on failure.
     */
    private final FastStringReader    reader;

    /**
     * List that the current parse appends to. It is set by parseInline, so it may be a subList
     * view of a larger list, and the emphasis passes work on it too.
     */
    private List<MarkDownToken>       tokens;

    /**
     * Index where the text not yet emitted begins; addToken moves it past each token together with
     * every character consumed for that token.
     */
    private int                       textStart;

    /**
     * Position of the character last read by readChar, which is the end of the pending text.
     * peekChar leaves it alone, so a marker such as "**" starts where its first '*' was read.
     */
    private int                       tokenStart;

    private MarkDownParserOptions     options;

    /**
     * True while parsing nested text such as a link label; its text is not scanned for links.
     */
    private boolean                   nested;

    /**
     * Create a new instance of the parsing context.
     *
     * @param source the input MarkDown text
     */
    InlineParser( String source ) {
        this.source = source;
        this.reader = new FastStringReader( source );
    }

    /**
     * Parse the loaded text.
     *
     * @param target the resulting token list
     * @param options the options
     */
    void parse( @Nonnull List<MarkDownToken> target, @Nonnull MarkDownParserOptions options ) {
        // Remembers where this call starts so the emphasis pass touches only the tokens added now,
        // not earlier ones already in target.
        int emphasisStart = target.size();
        parseInline( target, options, false );
        processEmphasis( emphasisStart );
    }

    private void parseInline( @Nonnull List<MarkDownToken> target, @Nonnull MarkDownParserOptions options, boolean nested ) {
        this.tokens = target;
        this.options = options;
        this.nested = nested;
        MarkDownExtension extension = options.getExtension();
        // The extension sees each character first. When it consumes the character, its tokens go
        // through addToken, so the pending text is flushed ahead of them.
        Consumer<MarkDownToken> tokenConsumer = token -> addToken( token );
        while( true ) {
            int c = readChar();
            if( extension != null && extension.read( c, reader, tokenConsumer, nested ) ) {
                continue;
            }
            switch( c ) {
                case -1:
                    // Nested label text keeps its trailing spaces; only top-level text is trimmed
                    // here.
                    if( !nested ) {
                        // cut last spaces, if a command got removed because it was not closed correctly
                        while( tokenStart > textStart && source.charAt( tokenStart - 1 ) == ' ' ) {
                            tokenStart--;
                        }
                    }
                    flushText();
                    return;
                case '\n':
                    // two spaces before the breakline, cause a hardbreak
                    int index = reader.getIndexPosition() - 1;
                    int spaces = 0;
                    while( index > 0 && source.charAt( --index ) == ' ' ) {
                        spaces++;
                    }
                    tokenStart = index + 1;
                    if( spaces >= 2 ) {
                        addToken( MarkDownTokenType.HardBreak );
                    } else {
                        addToken( MarkDownTokenType.SoftBreak );
                    }
                    break;
                case '*':
                    // A second '*' is consumed to form Bold. Otherwise the peeked character is put
                    // back and an Italic opener is added. processEmphasis decides later whether
                    // either one becomes real emphasis.
                    if( peekChar() == '*' ) {
                        addToken( MarkDownTokenType.Bold );
                    } else {
                        unreadChar();
                        addToken( MarkDownTokenType.Italic );
                    }
                    break;
                // A single '_' or '~' stays plain text; only doubled markers produce tokens, which
                // processPair later pairs.
                case '_':
                    if( peekChar() == '_' ) {
                        addToken( MarkDownTokenType.Underline );
                    } else {
                        unreadChar();
                    }
                    break;
                case '~':
                    if( peekChar() == '~' ) {
                        addToken( MarkDownTokenType.Strikethrough );
                    } else {
                        unreadChar();
                    }
                    break;
                // On failure the reader is reset to just after '[', and the bracket stays in the
                // pending text.
                case '[':
                    parseLinkOrImage( true );
                    break;
                case '<':
                    parseAutolink();
                    break;
                case '`':
                    parseCodeSpan();
                    break;
                // Before ASCII punctuation the backslash is dropped and the character becomes its
                // own text token. So "\*" yields a literal "*" that processEmphasis never treats
                // as a marker. Any other following character is put back, and the backslash stays
                // text.
                case '\\':
                    int next = peekChar();
                    switch( next ) {
                        // A backslash before a newline is a hard break that consumes both
                        // characters. When the next line is empty or input ends, the newline is
                        // put back as well, the backslash stays text, and the newline is handled
                        // as an ordinary break.
                        case '\n':
                            c = peekChar();
                            unreadChar();
                            switch( c ) {
                                case -1:
                                case '\n':
                                    unreadChar(); // keep the backslash as text before the break
                                    break;
                                default:
                                    addToken( MarkDownTokenType.HardBreak );
                                    break;
                            }
                            break;
                        case '!':
                        case '"':
                        case '#':
                        case '$':
                        case '%':
                        case '&':
                        case '\'':
                        case '(':
                        case ')':
                        case '*':
                        case '+':
                        case ',':
                        case '-':
                        case '.':
                        case '/':
                        case ':':
                        case ';':
                        case '<':
                        case '=':
                        case '>':
                        case '?':
                        case '@':
                        case '[':
                        case '\\':
                        case ']':
                        case '^':
                        case '_':
                        case '`':
                        case '{':
                        case '|':
                        case '}':
                        case '~':
                            addToken( new TextMarkDownToken( Character.toString( next ) ) );
                            break;
                        default:
                            unreadChar();
                            break;
                    }
                    break;
                // An image needs "![". If that parse fails, the '[' is put back, so it is read
                // again as a possible link start.
                case '!':
                    if( peekChar() == '[' ) {
                        if( !parseLinkOrImage( false ) ) {
                            unreadChar();
                        }
                    } else {
                        unreadChar();
                    }
                    break;
            }
        }

    }

    private int readChar() {
        // Records the position before the read, where a possible marker starts and the pending
        // text ends.
        this.tokenStart = reader.getIndexPosition();
        return reader.read();
    }

    /**
     * Consumes a character like readChar but leaves tokenStart unchanged, so that character
     * belongs to the current marker.
     */
    private int peekChar() {
        return reader.read();
    }

    private void unreadChar() {
        reader.back();
    }

    /**
     * Flushes text up to tokenStart, appends the token, and restarts the pending text after
     * everything read so far, so characters consumed by the marker never appear as text.
     */
    private void addToken( @Nonnull MarkDownToken token ) {
        flushText();
        this.tokens.add( token );
        this.textStart = reader.getIndexPosition();
    }

    /**
     * Emit the text read since the last token. Nested text, such as a link label, is not scanned for bare URLs or
     * addresses, so no link is created inside a link.
     */
    private void flushText() {
        // Nothing is emitted when tokenStart has not passed textStart, for example after two
        // markers in a row.
        if( this.tokenStart > this.textStart ) {
            String text = this.source.substring( this.textStart, this.tokenStart );
            if( nested ) {
                tokens.add( new TextMarkDownToken( text ) );
            } else {
                addText( text );
            }
            this.textStart = this.tokenStart;
        }
    }

    private void addText( @Nonnull String text ) {
        // Whichever comes first, an http(s) URL or an '@', decides the check. A URL before any '@'
        // becomes a link; otherwise the word around '@' is tested as an e-mail address. If that
        // test fails, the whole text is emitted unchanged and a later URL in it is not linked.
        if( options.isScanForHyperlinks() ) {
            // check for hyperlink
            int idx = indexOfAny( text, "https://", "http://" );
            int idxMail = text.indexOf( '@' );
            if( idx >= 0 && (idxMail < 0 || idx < idxMail) ) {
                int lastIdx = findLinkDestinationEnd( text, idx );
                String url = text.substring( idx, lastIdx );
                addLink( text, url, url, idx, lastIdx );
                return;
            }
            // check for e-mail
            if( idxMail >= 0 ) {
                int lastIdx = findLinkDestinationEnd( text, idxMail );
                int startIdx = text.lastIndexOf( ' ', idxMail ) + 1;
                String email = text.substring( startIdx, lastIdx );
                String url = email.startsWith( "mailto:" ) ? email : ("mailto:" + email);
                // A "mailto:" already in the text is kept, and substring(7) strips that prefix
                // again so only the address itself is validated.
                if( EmailAddressHelper.get().testEmailAddressString( url.substring( 7 ) ) ) {
                    addLink( text, url, email, startIdx, lastIdx );
                    return;
                }
            }
        }
        tokens.add( new TextMarkDownToken( text ) );
    }

    /**
     * Add a link to the text, before and after the link the text is added.
     *
     * @param text the small text
     * @param url the link url
     * @param linkText the link text
     * @param from the insert position, is the first char of the link
     * @param to the end position, is after the last char of the link
     */

    private void addLink( @Nonnull String text, @Nonnull String url, @Nonnull String linkText, int from, int to ) {
        // The leading part is plain text. The link text is emitted as given, without further
        // parsing.
        if( from > 0 ) {
            tokens.add( new TextMarkDownToken( text.substring( 0, from ) ) );
        }
        tokens.add( new LinkMarkDownToken( MarkDownTokenType.Hyperlink, url, null, null ) );
        tokens.add( new TextMarkDownToken( linkText ) );
        tokens.add( MarkDownTokenType.HyperlinkClose );
        if( to < text.length() ) {
            // The rest goes back through addText, so several URLs or addresses in one run are each
            // linked.
            addText( text.substring( to ) );
        }
    }

    private boolean parseLinkOrImage( boolean parseLink ) {
        // Starts just after '['. It scans to the matching "](": bracketCount tracks nested
        // brackets, and a ']' with no '(' after it at depth 0 cancels. Every failure resets the
        // reader here, so the caller sees '[' as text.
        int startIdx = this.reader.getIndexPosition();
        int bracketCount = 0;
        int prevChar = 0;
        boolean checkForLink = true;
        do {
            int readChar = peekChar();
            switch( readChar ) {
                case -1:
                    resetPosition( startIdx );
                    return false;
                case ']':
                    int read = peekChar();
                    // At depth 0 a ']' not followed by '(' ends the attempt; inside nested
                    // brackets the character read after it is put back and the depth drops.
                    if( read != '(' ) {
                        if( bracketCount > 0 ) {
                            unreadChar();
                            bracketCount--;
                        } else {
                            resetPosition( startIdx );
                            return false;
                        }
                        break;
                    }
                    if( bracketCount == 0 ) {
                        int idx = this.reader.getIndexPosition();
                        // Text between the outer '[' and "](", minus those two characters.
                        String mdName = source.substring( startIdx, idx - 2 );
                        while( true ) {
                            read = peekChar();
                            switch( read ) {
                                case -1:
                                    resetPosition( startIdx );
                                    return false;
                                case ')':
                                    idx = this.reader.getIndexPosition();
                                    // The destination runs from after "](" to the first ')', with
                                    // no nesting. For [a](u "t"), mdSource is u "t", the URL is u
                                    // and the title is t.
                                    String mdSource = source.substring( startIdx + mdName.length() + 2, idx - 1 ).trim();
                                    String title = null;
                                    int space = findWhitespace( mdSource );
                                    // The cut is at any character up to ' ', so control characters
                                    // count too. Whatever follows must be a double-quoted title or
                                    // the whole link is rejected; an empty "" gives no title.
                                    if( space > 0 ) {
                                        title = mdSource.substring( space + 1 ).trim();
                                        mdSource = mdSource.substring( 0, space );
                                        int len = title.length();
                                        if( len < 2 || title.charAt( 0 ) != '"' || title.charAt( len - 1 ) != '"' ) {
                                            // no title, cancel
                                            resetPosition( startIdx );
                                            return false;
                                        }
                                        if( len == 2 ) {
                                            title = null;
                                        } else {
                                            title = title.substring( 1, len - 1 );
                                        }
                                    }
                                    // A link gets its label parsed in nested mode into the same
                                    // list between Hyperlink and HyperlinkClose. An image keeps
                                    // its label as a plain string in the token.
                                    if( parseLink ) {
                                        addToken( new LinkMarkDownToken( MarkDownTokenType.Hyperlink, mdSource, null, title ) );
                                        if( !mdName.isEmpty() ) {
                                            final InlineParser linkReader = new InlineParser( mdName );
                                            linkReader.parseInline( this.tokens, this.options, true );
                                        }
                                        addToken( MarkDownTokenType.HyperlinkClose );
                                    } else {
                                        addToken( new LinkMarkDownToken( MarkDownTokenType.Image, mdSource, mdName, title ) );
                                    }
                                    return true;
                            }
                        }
                    }
                    // A "](" inside nested brackets only closes one level; the '(' is consumed.
                    bracketCount--;
                    break;
                case '[':
                    // Only the first inner '[' that is not part of "![" is tried as the start of
                    // an inner link. If that succeeds, the outer '[' and the text before the inner
                    // one are parsed as nested text. They are inserted in front of the inner
                    // link's tokens, because adding through the subList view inserts at pos. So
                    // "[a [b](u)" gives text "[a " then a link b.
                    if( parseLink && prevChar != '!' ) {
                        int errorIdx = this.reader.getIndexPosition() - 1;
                        if( checkForLink ) {
                            flushText();
                        }
                        int pos = this.tokens.size();
                        if( checkForLink && parseLinkOrImage( true ) ) {
                            String sub = source.substring( startIdx - 1, errorIdx );
                            InlineParser subParser = new InlineParser( sub );
                            subParser.parseInline( this.tokens.subList( 0, pos ), this.options, true );
                            return true;
                        }
                        checkForLink = false;
                    }
                    bracketCount++;
                    break;
                // Skips the escaped character so "\]" or "\[" does not change the bracket
                // matching.
                case '\\':
                    peekChar();
                    break;
            }
            prevChar = readChar;
        } while( true );
    }

    private void parseAutolink() {
        boolean inScheme = false;
        boolean inEmail = false;
        boolean hasBackslah = false;
        // Starts just after '<'. A ':' after 2 to 32 characters makes a scheme link. Otherwise an
        // '@' with no backslash makes an e-mail link if the address validates. Spaces, DEL,
        // control characters or end of input end the scan, and the reader is reset so '<' stays
        // text.
        int startIdx = this.reader.getIndexPosition();
        LOOP: do {
            int read = peekChar();
            switch( read ) {
                case '>':
                    int idx = this.reader.getIndexPosition();
                    // The URL excludes both angle brackets and is also used as the link text,
                    // without "mailto:".
                    String url = source.substring( startIdx, idx - 1 );
                    if( inScheme ) {
                        // scheme autolink -> <https://host.example> -> <a href="https://host.example">https://host.example</a>
                        addToken( new LinkMarkDownToken( MarkDownTokenType.Hyperlink, url, null, null ) );
                    } else if( inEmail && !hasBackslah && EmailAddressHelper.get().testEmailAddressString( url ) ) {
                        // email autolink -> <user@mail.example> -> <a href="mailto:user@mail.example">user@mail.example</a>
                        addToken( new LinkMarkDownToken( MarkDownTokenType.Hyperlink, "mailto:" + url, null, null ) );
                    } else {
                        this.reader.setIndexPosition( startIdx );
                        return;
                    }
                    addToken( new TextMarkDownToken( url, MarkDownTokenType.Text ) );
                    addToken( MarkDownTokenType.HyperlinkClose );
                    return;
                case '\\':
                    hasBackslah = true;
                    break;
                case ':':
                    if( !inScheme ) {
                        if( inEmail ) {
                            break LOOP;
                        }
                        int len = this.reader.getIndexPosition() - startIdx - 1;
                        if( len >= 2 && len <= 32 ) {
                            inScheme = true;
                            break;
                        }
                        // it is not a schema, so probably an html tag -> return
                        break LOOP;
                    }
                    break;
                case ' ':
                case 127:
                case -1:
                    break LOOP;
                // An '@' after a scheme is just part of the URL; before any ':' it marks a
                // possible address.
                case '@':
                    if( !inScheme ) {
                        inEmail = true;
                        break;
                    }
                    break;
                default:
                    if( read < ' ' ) {
                        // control characters end the autolink
                        break LOOP;
                    }
                    break;
            }
        } while( true );
        this.reader.setIndexPosition( startIdx );
    }

    /**
     * Process Code.
     */
    private void parseCodeSpan() {
        // The reader is just after the first backtick. The opening run is counted, and c is the
        // first character after it.
        int delimiterSize = 1;
        int c;
        while( (c = peekChar()) == '`' ) {
            delimiterSize++;
        }
        // Position of the first content character, from where the code text starts.
        int startIdx = this.reader.getIndexPosition() - 1;
        do {
            switch( c ) {
                // A run of at least the opening length closes the span. A longer run keeps its
                // extra backticks in the code: with "`a``" the delimiter is 1 and the code is
                // "a`". Shorter runs stay part of the content.
                case '`':
                    int closedSize = 1;
                    while( peekChar() == '`' ) {
                        closedSize++;
                    }
                    // Puts back the character that ended the backtick run, so the scan resumes at
                    // it.
                    unreadChar();

                    if( closedSize >= delimiterSize ) {
                        int idx = this.reader.getIndexPosition();
                        String code = source.substring( startIdx, idx - delimiterSize );
                        addToken( MarkDownTokenType.Code );
                        addToken( new TextMarkDownToken( code, MarkDownTokenType.Text ) );
                        addToken( MarkDownTokenType.CodeClose );
                        return;
                    }
                    break;
                case -1:
                    // With no closing run, the reader resumes at the first content character. The
                    // opening backticks were never emitted, so they stay in the pending text.
                    resetPosition( startIdx );
                    return;
                default:
                    break;
            }
            c = peekChar();
        } while( true );
    }

    private void resetPosition( int startIdx ) {
        reader.setIndexPosition( startIdx );
    }

    /**
     * Each opener is resolved by a helper that may rewrite later tokens into closers or literal
     * text; Close types are not acted on again. For Code, i += 2 plus the final i++ steps over its
     * text and close tokens, so markers inside code are never paired.
     */
    private void processEmphasis( int beginOffset ) {
        List<MarkDownToken> children = this.tokens;
        int i = beginOffset;
        while( i < children.size() ) {
            MarkDownToken current = children.get( i );
            switch( current.getType() ) {
                case Bold:
                    i = processBold( i );
                    break;
                case Italic:
                    i = processItalic( i );
                    break;
                case Underline:
                    i = processPair( i, current, MarkDownTokenType.UnderlineClose );
                    break;
                case Strikethrough:
                    i = processPair( i, current, MarkDownTokenType.StrikethroughClose );
                    break;
                case Code:
                    i += 2;
                    break;
            }
            i++;
        }
    }

    private int processItalic( int i ) {
        List<MarkDownToken> children = this.tokens;
        List<MarkDownToken> subList = children.subList( i + 1, children.size() );
        int endIndex;
        // Candidates are later Italic tokens, matched by identity. One directly after the opener,
        // at endIndex 0, ends the search, and the opener becomes a literal "*".
        while( (endIndex = indexOfToken( subList, MarkDownTokenType.Italic )) > 0 ) {
            MarkDownToken lastChild = subList.get( endIndex - 1 );
            // A candidate closes when the preceding text does not end in whitespace, or when it
            // follows a link or code closer or a still-open Bold. After a BoldClose the two tokens
            // are swapped so the italic closes inside the bold. Any other case turns the candidate
            // into a literal "*" and the search goes on.
            switch( lastChild.getType() ) {
                case Text:
                    String text = lastChild.getReplaceText();
                    char lastChar = text.charAt( text.length() - 1 );
                    if( !Character.isWhitespace( lastChar ) ) {
                        subList.set( endIndex, MarkDownTokenType.ItalicClose );
                        return i;
                    }
                    break;
                case BoldClose:
                    subList.set( endIndex - 1, MarkDownTokenType.ItalicClose );
                    subList.set( endIndex, MarkDownTokenType.BoldClose );
                    return i;
                case HyperlinkClose:
                case CodeClose:
                case Bold:
                    subList.set( endIndex, MarkDownTokenType.ItalicClose );
                    return i;
            }
            subList.set( endIndex, new TextMarkDownToken( "*" ) );
        }
        // no italic
        children.set( i, new TextMarkDownToken( "*" ) );
        return i;
    }

    private int processBold( int i ) {
        List<MarkDownToken> children = this.tokens;
        List<MarkDownToken> subList = children.subList( i + 1, children.size() );
        int endIndex;
        // A Bold right after the opener is skipped by shrinking the view, so it stays an opener of
        // its own. A candidate closes after text not ending in whitespace, or after a BoldClose, a
        // HyperlinkClose, an Underline or a Strikethrough; other candidates become a literal "**".
        while( (endIndex = indexOfToken( subList, MarkDownTokenType.Bold )) >= 0 ) {
            if( endIndex == 0 ) {
                // directly after the opener, skip it
                subList = subList.subList( 1, subList.size() );
                continue;
            }
            MarkDownToken lastChild = subList.get( endIndex - 1 );
            switch( lastChild.getType() ) {
                case Text:
                    String text = lastChild.getReplaceText();
                    char lastChar = text.charAt( text.length() - 1 );
                    if( !Character.isWhitespace( lastChar ) ) {
                        subList.set( endIndex, MarkDownTokenType.BoldClose );
                        return i;
                    }
                    break;
                case BoldClose:
                case HyperlinkClose:
                case Underline:
                case Strikethrough:
                    subList.set( endIndex, MarkDownTokenType.BoldClose );
                    return i;
            }
            subList.set( endIndex, new TextMarkDownToken( "**" ) );
        }
        // With no closer, the "**" is split into a literal "*" and an Italic opener closed by a
        // later Italic. "**a*" becomes "*", Italic, "a", ItalicClose. The return value is moved
        // past the inserted text token.
        int italic = subList.indexOf( MarkDownTokenType.Italic );
        if( italic > 0 ) {
            // check for italic bold and use bold first
            subList.set( italic, MarkDownTokenType.ItalicClose );
            children.set( i, MarkDownTokenType.Italic );
            children.add( i, new TextMarkDownToken( "*" ) );
            i++;
        } else {
            // no bold
            children.set( i, new TextMarkDownToken( "**" ) );
        }
        return i;
    }

    /**
     * The first later identical marker, outside skipped links, becomes the closer whatever text
     * surrounds it. With none, the opener becomes its own replace text.
     */
    private int processPair( int i, MarkDownToken opener, MarkDownToken closer ) {
        List<MarkDownToken> children = this.tokens;
        List<MarkDownToken> subList = children.subList( i + 1, children.size() );
        int endIndex = indexOfToken( subList, opener );
        if( endIndex >= 0 ) {
            subList.set( endIndex, closer );
        } else {
            children.set( i, new TextMarkDownToken( opener.getReplaceText() ) );
        }
        return i;
    }

    /**
     * Get the first index in the input string, searching for multiple matching options.
     *
     * @param text the input
     * @param terms the options
     * @return the first index of any of the option, or -1 if not found
     */
    private static int indexOfAny( String text, String... terms ) {
        int min = Integer.MAX_VALUE;
        for( String search : terms ) {
            int i = text.indexOf( search );
            if( i >= 0 && i < min ) {
                min = i;
            }
        }
        return min == Integer.MAX_VALUE ? -1 : min;
    }

    private static int findLinkDestinationEnd( String text, int idx ) {
        int parentheses = 0;
        int brackets = 0;
        int curlyBrackets = 0;
        int len = text.length();

        int i = idx;
        LOOP: while( i < len ) {
            char c = text.charAt( i );
            if( c == ' ' ) {
                break;
            }
            switch( c ) {
                case '(':
                    parentheses++;
                    break;
                case ')':
                    if( parentheses-- <= 0 ) {
                        break LOOP;
                    }
                    break;
                case '[':
                    brackets++;
                    break;
                case ']':
                    if( brackets-- <= 0 ) {
                        break LOOP;
                    }
                    break;
                case '{':
                    curlyBrackets++;
                    break;
                case '}':
                    if( curlyBrackets-- <= 0 ) {
                        break LOOP;
                    }
                    break;
            }
            i++;
        }
        while( i > idx ) {
            char c = text.charAt( i - 1 );
            if( c != '.' && c != ',' ) {
                break;
            }
            i--;
        }
        return i;
    }

    /**
     * Get the first matching index in the list.
     *
     * @param markDownTokens the tokens to search, hyperlink content is skipped
     * @param token the token to find
     * @return index of token or -1 if not found
     */
    private static int indexOfToken( List<MarkDownToken> markDownTokens, MarkDownToken token ) {
        int size = markDownTokens.size();
        for( int idx = 0; idx < size; idx++ ) {
            MarkDownToken current = markDownTokens.get( idx );
            // Matching is by identity, so only the marker constant itself counts.
            if( current == token ) {
                return idx;
            }
            // The end of the enclosing link ends the search.
            if( current.getType() == MarkDownTokenType.HyperlinkClose ) {
                return -1;
            }
            // A whole link, from Hyperlink to its first HyperlinkClose, is skipped without
            // counting nesting; with no close the search runs to the end and fails.
            if( current.getType() == MarkDownTokenType.Hyperlink ) {
                while( ++idx < size ) {
                    if( markDownTokens.get( idx ) == MarkDownTokenType.HyperlinkClose ) {
                        break;
                    }
                }
            }
        }
        return -1;
    }

    private static int findWhitespace( @Nonnull String source ) {
        int length = source.length();
        for( int i = 0; i < length; i++ ) {
            // Any character up to ' ' counts, including tabs and control characters; -1 means none
            // was found.
            if( source.charAt( i ) <= ' ' ) {
                return i;
            }
        }
        return -1;
    }
}
