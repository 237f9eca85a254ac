/*
 * Drives block-level parsing for blocks that hold child blocks. Each line is first matched against
 * the markers of every open ancestor, outermost first, then classified by its first non-space
 * character as either a new child or a continuation of the last child. continueBlocks descends
 * into the last appendable child container and sets its parent link, so updateContinuable and
 * updateAppendable can walk the chain up to the root. A container keeps taking lines until it
 * becomes non-appendable, then returns any block already built for the current line to its parent.
 */
package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

abstract class ContainerBlock implements MarkdownBlock {

  /**
   * Set by the enclosing container each time it descends into this one; null for the outermost
   * block, which ends the recursive walks.
   */
  private ContainerBlock parent;

  @Nonnull
  final MarkDownParserOptions  options;

  /**
   * True only if this block and every ancestor matched their marker on the current line;
   * recomputed for each line.
   */
  private boolean    continuable = true;
  /**
   * False if it makes no sense to add additional lines to this block since it or a parent block was closed.
   */
  boolean    appendable = true;

  @Nonnull
  final List<MarkdownBlock> children    = new ArrayList<>();

  ContainerBlock(@Nonnull MarkDownParserOptions options) {
    this.options = options;
  }

  /**
   * Continues parsing at the given line until this block and all children are closed.
   *
   * @param reader the document line
   * @return a new block to append to this container blocks children
   * @throws IOException
   */
  @Nullable
  MarkdownBlock continueBlocks(@Nonnull CharReader reader) throws IOException {
    MarkdownBlock last = children.size() == 0 ? null : children.get(children.size() - 1);
    // Each pass handles one line, and the loop exits only when this block is no longer appendable,
    // so one call consumes lines until this container closes.
    while (true) {
      if (last instanceof ContainerBlock && last.isAppendable()) {
        ContainerBlock lastContainer = (ContainerBlock) last;
        lastContainer.parent = this;
        MarkdownBlock next = lastContainer.continueBlocks(reader);
        // The child's updateAppendable also reset this block's flag, so if this block closed too,
        // the block built for the current line belongs further up.
        if (!appendable) {
          return next;
        }
        // A non-null result is a block the child could not hold; it becomes this block's next
        // child and the descent continues with it.
        if (next != null) {
          addChild(next);
          last = next;
          continue;
        }
      }
      updateContinuable(reader);
      MarkdownBlock childToAppend = parseLine(reader, last);
      if (childToAppend != null) {
        if (childToAppend != last) {
          if (!appendable) {
            return childToAppend;
          }
          addChild(childToAppend);
          last = childToAppend;
        } else {
          if (!appendable) {
            return null;
          }
        }
        continue;
      }
      if (!appendable) {
        return null;
      }
    }
  }
  /**
   * Checks if block's open block character is present at the given line result
   *
   * @param line The line being parsed
   * @return True if the open block is satisfied by the block, false otherwise
   * @throws IOException
   */
  boolean matchLine(@Nonnull CharReader line) throws IOException {
    return true;
  }

  /**
   * The parent runs first because outer markers come first on the line; because of &&, a block
   * whose ancestor failed never calls matchLine and consumes no marker characters.
   */
  private void updateContinuable(@Nonnull CharReader line) throws IOException {
    boolean parentContinuable = true;
    if (parent != null) {
      parent.updateContinuable(line);
      parentContinuable = parent.continuable;
    }
    this.continuable = parentContinuable && matchLine(line);
  }

  void updateAppendable(boolean inNewline) {
    if (parent != null) {
      parent.updateAppendable(inNewline);
    }
    // On a blank line, a block that disallows lazy lines keeps its previous appendable value
    // instead of taking the marker result.
    if (!inNewline || allowsLazyLine()) {
      appendable = continuable;
    }
  }

  /**
   * @return true if lazy lines are allowed, default implementation return true.
   */
  boolean allowsLazyLine() {
    return true;
  }

  ContainerBlock getParent() {
    return parent;
  }

  boolean isContinuable() {
    return continuable;
  }

  /**
   * @return False if it makes no sense to add addition lines to this block.
   */
  @Override
  public boolean isAppendable() {
    return appendable;
  }

  @Nullable
  MarkdownBlock parseLine(@Nonnull CharReader reader, @Nullable MarkdownBlock last) throws IOException {
    int spaceCount = 0;
    MarkdownBlock childToAppend;
    while (true) {
      int ch = reader.read();
      switch (ch) {
        case -1:
          // A nested block with matching markers treats -1 like a blank line; otherwise this block
          // closes.
          if (continuable && parent != null) {
            return handleNewline(last);
          }
          appendable = false;
          return null;
        case '#':
          // Can interrupt a paragraph
          if (spaceCount >= 4 && last != null && last.isAppendable()) {
            reader.unread(ch);
            childToAppend = null;
          } else {
            childToAppend = HeadingBlock.parseHeading(reader);
          }
          break;
        case ' ':
          spaceCount++;
          // Four spaces start indented code only when no appendable block precedes; otherwise they
          // are skipped so the line can continue a paragraph.
          if (spaceCount >= 4 && (last == null || !last.isAppendable())) {
            childToAppend = IndentedCodeBlockParser.parseBlock(reader, options);
          } else {
            continue;
          }
          break;
        case '\t':
          reader.expandTab();
          continue;
        case '\n':
          return handleNewline(last);
        case '`':
        case '~':
          childToAppend = FencedCodeBlock.parseFence(reader, (char)ch, spaceCount);
          break;
        case '|':
        case ':':
          // The paragraph text becomes the table header; on success the paragraph is removed and
          // closed so the table replaces it.
          if (continuable && (last != null && last.isAppendable()) && last.getClass() == ParagraphBlock.class) {
            childToAppend = TableBlock.parse(reader, ((ParagraphBlock) last).getText(), ch);
            if (childToAppend != null) {
              removeLastChild();
              last.close();
              break;
            }
          }
          reader.unread(ch);
          childToAppend = null;
          break;
        case '-':
          // For '-' the checks run in order: setext underline, table delimiter row, thematic
          // break, list item; for example, 'Title' then '---' yields HeadingBlock(2, "Title").
          if (continuable && spaceCount < 4 && (last != null && last.isAppendable()) && last.getClass() == ParagraphBlock.class) {
            if (ParseUtils.consumeRepeatedChar(reader, ch)) {
              childToAppend = new HeadingBlock(2, ((ParagraphBlock) last).getText());
              removeLastChild();
              last.close();
              break;
            }
            childToAppend = TableBlock.parse(reader, ((ParagraphBlock) last).getText(), ch);
            if (childToAppend != null) {
              removeLastChild();
              last.close();
              break;
            }
          }
          // fall through
        case '_':
        case '*':
          if (spaceCount < 4 && ParseUtils.isThematicBreak(reader, ch)) {
            childToAppend = new HorizontalRuleBlock();
            break;
          }
          // An '_' that is not a thematic break cannot start a list, so it is text; '*' falls
          // through to the list markers.
          if (ch == '_') {
            reader.unread(ch);
            childToAppend = null;
            break;
          }
          // fall through
        case '+':
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          // Forced to false when this container is itself a ListBlock.
          boolean immediatePredecessor = last != null && last.isAppendable() && getClass() != ListBlock.class;
          childToAppend = ListBlock.parse(reader, options, spaceCount, ch, immediatePredecessor);
          break;
        case '>':
          childToAppend = BlockquoteBlock.parse(reader, options);
          break;
        case '=':
          if (continuable && spaceCount < 4 && (last != null && last.isAppendable()) && last.getClass() == ParagraphBlock.class) {
            if (ParseUtils.consumeRepeatedChar(reader, ch)) {
              childToAppend = new HeadingBlock(1, ((ParagraphBlock) last).getText());
              removeLastChild();
              last.close();
              break;
            }
          }
          // fall through
        default:
          reader.unread(ch);
          childToAppend = null;
          break;
      }

      if (childToAppend != null) {
        updateAppendable(false);
        return childToAppend;
      }
      // With no new block, an appendable last child reads the line itself, and returning last
      // tells continueBlocks that nothing was added.
      if (last != null && last.isAppendable()) {
        last.consumeLine(reader);
        return last;
      }
      updateAppendable(false);
      return ParagraphBlock.parse(reader);
    }
  }

  /**
   * Updates appendable under the blank-line rules; an appendable last child handles the blank line
   * first, otherwise this container may supply an empty paragraph, and returning last means no new
   * child.
   */
  private MarkdownBlock handleNewline( MarkdownBlock last) {
    updateAppendable(true);
    if (appendable) {
      if (last != null && last.isAppendable()) {
        return last.appendNewline(options);
      }
      MarkdownBlock child = appendNewline(options);
      if (child != null) {
        return child;
      }
    }
    return last;
  }

  void parse(@Nonnull CharReader reader) throws IOException {
    MarkdownBlock childToAppend = parseLine(reader, null);
    if (childToAppend != null) {
      addChild(childToAppend);
    }
  }

  void addChild(MarkdownBlock block) {
    children.add(block);
  }

  void removeLastChild() {
    children.remove(children.size() - 1);
  }

  @Override
  @Nullable
  public MarkdownBlock appendNewline(MarkDownParserOptions options) {
    // A blank line becomes a block only if the container is still empty or the options keep empty
    // lines.
    if( (children.isEmpty() || options.isEmptyLine()) ) {
      return new ParagraphBlock("").appendNewline(options);
    }
    return null;
  }
}
