/*
 * Collects the lines of an indented code block in one string buffer and emits them as a
 * PreCode/PreCodeClose pair around a single text token. parseBlock creates the block and reads its
 * first line at once. parseLine then feeds each following line: an empty line becomes a newline in
 * the buffer, and any other line goes to consumeLine once the block still accepts lines. matchLine
 * only tests for the four-space or tab prefix and puts back what it read when the test fails.
 * tokenizeTo drops the trailing empty lines before it emits the text.
 */
package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;
import com.inet.lib.markdown.TextMarkDownToken;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Indented code block. This is the result of unwrapping code with 4 spaces or 1 tab indent.
 */
class IndentedCodeBlockParser extends ContainerBlock {

    /**
     * Code text gathered so far, with lines joined by '\n'. It stays empty until the first
     * non-blank line, so leading blank lines never reach the output.
     */
    private final StringBuilder buffer;
    /**
     * Child block added to the children once in the constructor; appendNewline and parseLine
     * return it after each accepted line.
     */
    private final MarkdownBlock continuation;

    private IndentedCodeBlockParser( @Nonnull MarkDownParserOptions options ) {
        super( options );
        buffer = new StringBuilder();
        continuation = new ParagraphBlock( null );
        this.children.add( continuation );
    }

    /**
     * Parse the code block.
     *
     * @param reader the reader
     * @param options the settings of the parser
     * @return the md block
     * @throws IOException parse error
     */
    static MarkdownBlock parseBlock( @Nonnull CharReader reader, @Nonnull MarkDownParserOptions options ) throws IOException {
        IndentedCodeBlockParser parser = new IndentedCodeBlockParser( options );
        // The first line is read here, so the returned block already holds it unless that line was
        // blank.
        parser.consumeLine( reader );
        return parser;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.lib.markdown.parser.ContainerBlock#consumeLine(com.inet.lib.markdown.parser.CharReader)
     */
    @Override
    public void consumeLine( @Nonnull CharReader reader ) throws IOException {
        String text = ParseUtils.readText( reader, false, false );
        // Once the buffer has content, each further line gets a separator first: lines "a" and "b"
        // give "a\nb".
        if( buffer.length() == 0 ) { // still empty
            if( text.isBlank() ) {
                return;
            }
        } else {
            buffer.append( '\n' );
        }
        buffer.append( text );
    }

    /**
     * An empty line still adds a newline, even to an empty buffer. With "a", an empty line, then
     * "b", the buffer becomes "a" + "\n" + "\n" + "b", so blank lines inside the code survive,
     * while tokenizeTo cuts the trailing ones.
     */
    @Override
    @Nullable
    public MarkdownBlock appendNewline( final MarkDownParserOptions options ) {
        buffer.append( '\n' );
        return continuation;
    }

    /* (non-Javadoc)
     * @see com.inet.lib.markdown.parser.MarkdownBlock#matchLine(com.inet.lib.markdown.parser.CharReader)
     */
    @Override
    boolean matchLine( @Nonnull CharReader reader ) throws IOException {
        // check for a code prefix: four spaces or one tab
        int spaces = 0;
        // A tab at any point, or the fourth space, accepts the line and leaves the reader after
        // the prefix, so "  \t" also matches. On any other character the character (unless it is
        // end of input) and the counted spaces are pushed back, and the reader stands where it
        // began.
        while( true ) {
            int charAfterSpaces = reader.read();
            switch( charAfterSpaces ) {
                case ' ':
                    spaces++;
                    if( spaces >= 4 ) {
                        return true;
                    }
                    break;
                case '\t':
                    return true;
                default:
                    if( charAfterSpaces != -1 ) {
                        reader.unread( charAfterSpaces );
                    }
                    ParseUtils.unreadSpaces( reader, spaces );
                    return false;
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.lib.markdown.parser.ContainerBlock#parseLine(com.inet.lib.markdown.parser.CharReader, com.inet.lib.markdown.parser.MarkdownBlock)
     */
    @Override
    @Nullable
    MarkdownBlock parseLine( @Nonnull CharReader reader, @Nullable MarkdownBlock currentTip ) throws IOException {
        // only continue if the parent accepts further lines
        updateAppendable( false );
        // updateAppendable(false) runs first so the parent's state is current. When the parent
        // takes no more lines, null is returned before anything is read.
        if( !getParent().isAppendable() ) {
            return null;
        }
        appendable = true;
        // Leading spaces and tabs are skipped only while isContinuable() is false. Otherwise the
        // first blank ends the scan and is pushed back, so consumeLine keeps it as part of the
        // code.
        while( true ) {
            int c = reader.read();
            switch( c ) {
                case ' ':
                case '\t':
                    if( !isContinuable() ) {
                        continue;
                    }
                    break;
                // At end of input the block is marked as no longer appendable.
                case -1:
                    appendable = false;
                    return null;
                case '\n':
                    return appendNewline( this.options );
            }

            // The first real character is put back so consumeLine reads the whole line.
            // Appendability is checked again before the line is taken.
            reader.unread( c );
            updateAppendable( false );
            if( appendable ) {
                consumeLine( reader );
                return continuation;
            }
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.inet.lib.markdown.parser.MarkdownBlock#tokenizeTo(java.util.List)
     */
    @Override
    public void tokenizeTo( @Nonnull List<MarkDownToken> target, @Nonnull MarkDownParserOptions options, boolean tight ) {
        target.add( MarkDownTokenType.PreCode );
        // remove empty lines at the end
        int last = buffer.length();
        // Walks backwards over spaces, tabs and newlines and moves last to the earliest newline in
        // that trailing run. For "x\n  \n", the newline at 4 and then the one at 1 are found, and
        // the output is "x". Blanks on a last line that has no newline after them stay.
        LOOP: for( int i = last - 1; i >= 0; i-- ) {
            switch( buffer.charAt( i ) ) {
                case ' ':
                case '\t':
                    break;
                case '\n':
                    last = i;
                    break;
                default:
                    break LOOP;
            }
        }
        // A buffer that is empty or holds only blank lines gives last 0, so an empty PreCode pair
        // is emitted.
        if( last > 0 ) {
            target.add( new TextMarkDownToken( buffer.substring( 0, last ) ) );
        }
        target.add( MarkDownTokenType.PreCodeClose );
    }
}
