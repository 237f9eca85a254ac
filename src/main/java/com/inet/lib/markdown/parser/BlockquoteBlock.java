package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Block quotes
 *
 * Example:
 *
 * <pre>&gt; Blockquotes can also be nested...
 * &gt; &gt; ...by using additional greater-than signs right next to each other...
 * &gt; &gt; &gt; ...or with spaces between arrows.
 * </pre>
 */
class BlockquoteBlock extends ContainerBlock {
  private BlockquoteBlock(MarkDownParserOptions options) {
    super(options);
  }

  /**
   * The caller has already read the '>'; one following space or tab is consumed here before the
   * first line of the quote is parsed.
   */
  static MarkdownBlock parse(@Nonnull CharReader reader, @Nonnull MarkDownParserOptions options ) throws IOException {
    updateContinuable(reader);
    BlockquoteBlock blockquoteBlock = new BlockquoteBlock(options);
    blockquoteBlock.parse(reader);
    return blockquoteBlock;
  }

  /**
   * Consumes the optional separator after '>'. A tab becomes 3 pushed-back spaces, or 6 when a
   * second tab follows, so nested content still sees its indentation.
   */
  private static void updateContinuable(@Nonnull CharReader line) throws IOException {
    int ch = line.read();
    switch (ch) {
      // -1 is the end of the line, so nothing is pushed back.
      case -1: // no space after '>'
      case ' ':
        break;
      case '\t': {
        // Tab handling for > ---> ">    foo"
        int spaces = 3;
        int nextCh = line.read();
        if (nextCh=='\t') {
          spaces += 3;
        } else if (nextCh != -1) {
          line.unread(nextCh);
        }
        ParseUtils.unreadSpaces(line, spaces);
      }
      break;
      default:
        // Any other character belongs to the content and is pushed back.
        line.unread(ch);
        break;
    }
  }

  /**
   * A continuation line must begin with '>' (after the indentation consumeIndentedChar accepts);
   * otherwise this quote is not continuable for the line.
   */
  @Override
  boolean matchLine(@Nonnull CharReader line) throws IOException {
    if (ParseUtils.consumeIndentedChar(line, '>')) {
      updateContinuable(line);
      return true;
    }
    return false;
  }

  @Override
  public void tokenizeTo(@Nonnull List<MarkDownToken> tokens, @Nonnull MarkDownParserOptions options, boolean tight) {
    tokens.add(MarkDownTokenType.Blockquote);
    // Children always get tight=false, so paragraphs in a quote are wrapped even inside a tight
    // list.
    for(MarkdownBlock block : children) {
      block.tokenizeTo(tokens, options, false);
    }
    tokens.add(MarkDownTokenType.BlockquoteClose);
  }

}
