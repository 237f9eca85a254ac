package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A markdown block element, block elements are divided into leaf blocks and container blocks:
 *
 * A container block may have other block elements as its children:
 *   - [BlockquoteBlock] Block quotes
 *   - [ListBlock] Lists
 *   - etc.
 *
 * A leaf block cannot have children, but may have inline text elements. E.g.
 *   - [HeadingBlock] Headings
 *   - [ParagraphBlock] Paragraphs
 *   - [FencedCodeBlock] Fenced code blocks
 *   - etc.
 *
 */
interface MarkdownBlock {

  /**
   * Leaf blocks keep this false, so parseLine never passes them a further line through consumeLine
   * and their content ends with the line that created them.
   */
  default boolean isAppendable() {
    return false;
  }

  /**
   * Called on a ParagraphBlock when a setext underline or table row takes over its text and it is
   * removed from the parent.
   */
  default void close() {}

  /**
   * Appends a newline block to this block.
   * @param options MarkDownParserOptions.
   * @return the newline block to append to the children of the container block, or null.
   */
  @Nullable
  default MarkdownBlock appendNewline(MarkDownParserOptions options) {
    // Null tells handleNewline that this block makes no newline block, so the blank line yields
    // the current last child instead.
    return null;
  }

  /**
   * Consumes the current line of the document. The line will start with the first character after any of the open block's
   * block marks characters
   *
   * @param line The line being parsed
   * @throws IOException
   */
  default void consumeLine(@Nonnull CharReader line) throws IOException {}

  /**
   * Tokenizes the block and its children
   *
   * @param tokens    The list of tokens to append to
   * @param options   parser options
   * @param tight     Tight lists emit tokens for paragraphs. Loose list wrap paragraphs in `<li><p>...`
   */
  public void tokenizeTo(@Nonnull List<MarkDownToken> tokens, @Nonnull MarkDownParserOptions options, boolean tight);
}
