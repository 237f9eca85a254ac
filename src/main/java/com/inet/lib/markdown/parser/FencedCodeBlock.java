package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;
import com.inet.lib.markdown.TextMarkDownToken;
import com.inet.lib.util.StringFunctions;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fenced code blocks
 *
 * Example:
 *
 * <pre>```html
 * <table>
 * ...
 * </table>
 * </pre>
 */
class FencedCodeBlock implements MarkdownBlock {

  private String        info;
  @Nonnull
  private String        content;

  private FencedCodeBlock(String info, @Nonnull String content) {
    this.info = info;
    this.content = content;
  }

  /**
   * Parse until a closing fence is found
   *
   * @param reader     reader for the content underneath the opening fence.
   * @param fenceChar the char for for this code block, ` or ~
   * @param indentBlock the indent of the fence.
   *
   * @return the code block or null if the fence char is ignored.
   */
  @Nullable
  static MarkdownBlock parseFence(@Nonnull CharReader reader, char fenceChar, int indentBlock) throws IOException {
    // Starts at 1 because the caller has already read the first fence character.
    int fenceCount = 1;
    int ch;
    while ((ch = reader.read()) == fenceChar) {
      fenceCount++;
    }
    if (ch != -1) {
      reader.unread(ch);
    }
    // Fewer than 3 fence characters is no fence; all are pushed back so the line can be parsed as
    // other text, e.g. "``x".
    if (fenceCount < 3) {
      for (int i = 0; i < fenceCount; i++) {
        reader.unread(fenceChar);
      }
      return null;
    }
    // The rest of the opening line is the info string; it is trimmed when the block is built.
    String info = ParseUtils.readText(reader, false, true);

    boolean firstLine = true;
    StringBuilder content = new StringBuilder();
    while (true) {
      String line = ParseUtils.readText(reader, true, false);
      // Content ends at the end of input or at a closing fence; the closing line is not part of
      // the content.
      if (line == null || isClosingFence(line, fenceChar, fenceCount)) {
        break;
      }

      // Lines are joined with '\n' and no newline follows the last one.
      if (!firstLine) {
        content.append('\n');
      }
      firstLine = false;

      // Remove indent in inputLine from fenced block in list block
      if (indentBlock == 0) {
        content.append(line);
      } else {
        int lineLength = line.length();
        int i = 0;
        // Strips at most indentBlock leading spaces and stops at the first other character, so
        // deeper indentation is kept.
        for (; i < indentBlock && i < lineLength; i++) {
          switch (line.charAt(i)) {
            case ' ':
              continue;
            case '\t': {
              // A tab becomes i + 5 - indentBlock spaces and stripping ends after it; e.g.
              // indentBlock 2, tab at i=0 gives 3 spaces.
              int maxIndex = i + 4;
              while (maxIndex >= indentBlock) {
                content.append(' ');
                maxIndex--;
              }
              i++;
            }
            break;
          }
          break;
        }
        content.append(line.substring(i));
      }
    }
    return new FencedCodeBlock(info.trim(), content.toString());
  }

  /**
   * A closing fence has at most 3 leading spaces, then at least fenceCount of the same fence
   * character; an empty or all-space line is never one.
   */
  private static boolean isClosingFence(String line, char fenceChar, int fenceCount) {
    // Check we have a closing fence
    int lineLength = line.length();
    int spaces = 0;
    int lineIndex = 0;

    // Skip spaces up to 3
    for (; lineIndex < lineLength; lineIndex++) {
      char lineChar = line.charAt(lineIndex);
      if (lineChar == ' ') {
        spaces++;
        if (spaces >= 4) {
          return false;
        }
        continue;
      }
      if (lineChar != fenceChar) {
        return false;
      }
      break;
    }

    int fenceCharCount = 0;
    for (; lineIndex < lineLength; lineIndex++) {
      if (line.charAt(lineIndex) != fenceChar) {
        return false;
      }
      fenceCharCount++;
      if (fenceCharCount >= fenceCount) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void tokenizeTo(@Nonnull List<MarkDownToken> tokens, @Nonnull MarkDownParserOptions options, boolean tight) {
    // An empty info string yields a bare PreCode token; otherwise the info travels on the opening
    // token.
    if (StringFunctions.isEmpty(info)) {
      tokens.add(MarkDownTokenType.PreCode);
    } else {
      tokens.add(new TextMarkDownToken(info, MarkDownTokenType.PreCode));
    }
    // Empty content adds no text token, leaving only the open and close tokens.
    if (!content.isEmpty()) {
      tokens.add(new TextMarkDownToken(content));
    }
    tokens.add(MarkDownTokenType.PreCodeClose);
  }
}
