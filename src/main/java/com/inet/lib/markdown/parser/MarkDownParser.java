package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Parses a markdown text into a list of tokens. Bare http(s) URLs and e-mail addresses become links.
 */
public class MarkDownParser {

    @Nonnull
    private final String                markdown;

    @Nonnull
    private final MarkDownParserOptions options = new MarkDownParserOptions( false, true, null );

    /**
     * Create a parser for the given text.
     *
     * @param markdown the markdown text
     */
    public MarkDownParser( @Nonnull String markdown ) {
        this.markdown = markdown;
    }

    /**
     * Parses the text into its blocks and returns the tokens of all blocks in document order.
     *
     * @return the tokens
     */
    @Nonnull
    public List<MarkDownToken> tokenize() {
        Document document = new Document( options );
        List<MarkDownToken> tokens = new ArrayList<>();
        try {
            // The root block reads line by line until the end of the text.
            document.continueBlocks( new CharReader( new StringReader( markdown ) ) );
        } catch( IOException ex ) {
            // a StringReader throws only when it is closed
            throw new UncheckedIOException( ex );
        }
        document.tokenizeTo( tokens, options, false );
        return tokens;
    }

    /**
     * The root block of the document.
     */
    private static class Document extends ContainerBlock {

        /**
         * Create the root block.
         *
         * @param options the parser options
         */
        Document( @Nonnull MarkDownParserOptions options ) {
            super( options );
        }

        @Override
        public void tokenizeTo( @Nonnull List<MarkDownToken> tokens, @Nonnull MarkDownParserOptions options, boolean tight ) {
            for( MarkdownBlock block : children ) {
                block.tokenizeTo( tokens, options, tight );
            }
        }
    }
}
