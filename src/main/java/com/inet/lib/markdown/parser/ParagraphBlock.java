/*
 * Holds the text of one paragraph, started by parse from the rest of the current line and extended
 * line by line through consumeLine until close or appendNewline makes it non-appendable. When
 * tokenized, the text goes to InlineParser, followed by two hard breaks after a blank line under
 * the empty-line option, otherwise wrapped in paragraph tokens unless the caller says the list is
 * tight.
 */
package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Parsed markdown paragraph.
 */
class ParagraphBlock implements MarkdownBlock {

  @Nonnull
  private       String  text;
  private       boolean appendable = true;
  // true, if this element should generate two hard breaks after close
  private       boolean hardBreak;
  ParagraphBlock( @Nonnull String text ){
    this.text=text;
  }

  @Nonnull
  static MarkdownBlock parse( @Nonnull CharReader reader ) throws IOException {
    return new ParagraphBlock( ParseUtils.readLine( reader ) );
  }

  @Override
  public boolean isAppendable(){
    return appendable;
  }

  @Override
  public void close(){
    appendable = false;
  }

  @Override
  public MarkdownBlock appendNewline( MarkDownParserOptions options ){
    appendable = false;
    hardBreak = true;
    return this;
  }

  @Override
  public void consumeLine( @Nonnull CharReader reader ) throws IOException {
    String newLine = ParseUtils.readLine( reader );
    // The newline is only inserted between existing and new text, so a paragraph that starts
    // empty, as ListBlock.appendNewline creates, takes the new line as is: "" plus "abc" gives
    // "abc", while "a" plus "b" gives "a\nb".
    text = text.isEmpty() ? newLine : (text + '\n' + newLine);
  }

  @Override
  public void tokenizeTo( @Nonnull List<MarkDownToken> tokens, @Nonnull MarkDownParserOptions options, boolean tight ) {
    // An empty paragraph has no inline content; at most it yields a single HardBreak under the
    // empty-line option.
    if( text.isEmpty() ) {
      if( options.isEmptyLine() ) {
        tokens.add( MarkDownTokenType.HardBreak );
      }
      return;
    }
    if( options.isEmptyLine() ) {
      new InlineParser( text ).parse( tokens, options );
      if( hardBreak ) {
        tokens.add( MarkDownTokenType.HardBreak );
        tokens.add( MarkDownTokenType.HardBreak );
      }
    } else {
      if( !tight ) {
        tokens.add( MarkDownTokenType.Paragraph );
      }
      new InlineParser( text ).parse( tokens, options );
      if( !tight ) {
        tokens.add( MarkDownTokenType.ParagraphClose );
      }
    }
  }

  /**
   * @return true when the content of this paragraph is empty
   */
  boolean isBlank() {
    return text.isEmpty();
  }

  /**
   * @return the text
   */
  @Nonnull
  String getText(){
    return text;
  }
}
