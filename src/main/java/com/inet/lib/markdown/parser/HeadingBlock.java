/*
 * Builds headings of level 1 to 6 from paragraph text followed by a setext underline, or from a
 * line starting with '#', and emits them as heading tokens around inline-parsed text. parseHeading
 * runs after the caller has consumed the first '#'. It either builds the heading, with the private
 * constructor reading the rest of the line, or pushes back every character it read so the line is
 * parsed as text.
 */
package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;
import com.inet.lib.util.StringFunctions;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Heading with 6 levels
 *
 * Example:
 *
 * <pre># heading alternativ heading ## ###
 * </pre>
 */
class HeadingBlock implements MarkdownBlock {

  private int    level;
  private String text;

  /**
   * Constructor for setext headings --- or ===
   * @param level 1 for '===', 2 for '---'
   * @param text the heading text
   */
  HeadingBlock(int level, String text) {
    this.level = level;
    this.text = text.trim();
  }

  /**
   * Constructor for atx heading style
   * @param level number of '#'
   * @param line CharReader for parsing the text
   * @throws IOException
   */
  private HeadingBlock(int level, @Nonnull CharReader line) throws IOException {
    this.level = level;
    String inputText = ParseUtils.readLine(line);
    // Scanning from the end, blanks are skipped until a '#' is seen; after that, the next blank
    // cuts off the closing sequence. For example, ' Title ##  ' becomes 'Title', while ' C#' stays
    // 'C#' because its '#' has no blank before it.
    boolean checkSpaces = true;
    int lineLength = inputText.length();
    for(int i=lineLength; i>0; i--) {
      char ch = inputText.charAt(i-1);
      switch(ch) {
        case ' ':
        case '\t':
          if( checkSpaces ) {
            continue;
          }
          inputText = inputText.substring(0, i);
          break;
        case '#':
          checkSpaces = false;
          continue;
      }
      break;
    }
    this.text = inputText.trim();
  }

  static MarkdownBlock parseHeading(@Nonnull CharReader line) throws IOException {
    int atCount = 0;
    int ch;
    // atCount ends equal to the number of '#' characters, including the caller's, because the
    // terminating read stands in for that one; for example, '## x' gives 2.
    do {
      ch = line.read();
      atCount++;
    } while(ch=='#' && atCount <= 7);
    if( atCount <= 6 ) {
      switch(ch) {
        case -1:
          return new HeadingBlock(atCount, line);
        case ' ':
        case '\t':
          line.unread(ch);
          return new HeadingBlock(atCount, line);
        case '\n':
          line.unread(ch);
          return new HeadingBlock(atCount, line);
      }
    }
    // Pushing back the terminating character and atCount '#' characters restores everything read,
    // including the caller's '#'.
    if (ch != -1) {
      line.unread(ch);
    }
    for (int i = 0; i < atCount; i++) {
      line.unread('#');
    }
    return null;
  }

  @Override
  public void tokenizeTo(@Nonnull List<MarkDownToken> tokens, @Nonnull MarkDownParserOptions options, boolean tight) {
    MarkDownTokenType openTag;
    MarkDownTokenType closeTag;
    switch (level) {
      case 1:
        openTag = MarkDownTokenType.Heading1;
        closeTag = MarkDownTokenType.Heading1Close;
        break;
      case 2:
        openTag = MarkDownTokenType.Heading2;
        closeTag = MarkDownTokenType.Heading2Close;
        break;
      case 3:
        openTag = MarkDownTokenType.Heading3;
        closeTag = MarkDownTokenType.Heading3Close;
        break;
      case 4:
        openTag = MarkDownTokenType.Heading4;
        closeTag = MarkDownTokenType.Heading4Close;
        break;
      case 5:
        openTag = MarkDownTokenType.Heading5;
        closeTag = MarkDownTokenType.Heading5Close;
        break;
      case 6:
        openTag = MarkDownTokenType.Heading6;
        closeTag = MarkDownTokenType.Heading6Close;
        break;
      default:
        throw new Error();
    }
    tokens.add(openTag);
    // A lone '#' yields empty text and therefore only the open and close tokens.
    if (!StringFunctions.isEmpty(text)) {
      InlineParser inlineParser = new InlineParser(text);
      inlineParser.parse(tokens, options);
    }
    tokens.add(closeTag);
  }

}
