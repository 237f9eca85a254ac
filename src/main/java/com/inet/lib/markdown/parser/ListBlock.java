package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;
import com.inet.lib.markdown.TextMarkDownToken;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Parsed list of list items.
 */
class ListBlock extends ContainerBlock {

  /**
   * Count of spaces to match the marker on which lines still belong to this list.
   */
  private int                   indent;
  /**
   * True if the list has a sequence of ascending numbers.
   */
  private final boolean         ordered;
  /**
   * List Marker that was previously used to start this list, can be one of <code>* + - . )</code>.
   */
  private final int             markerChar;
  /**
   * Text before the list marker of an ordered list
   */
  private final String          startText;
  /**
   * Indicate that a following content item would be a child of this list and not a spacer element.
   */
  private boolean               awaitingItem;
  /**
   * Set of spacer elements between the content items
   */
  private HashSet<MarkdownBlock> spacers;
  /**
   * True if no empty lines inside the list are present
   */
  private boolean               tight = true;

  /**
   * Create a list.
   *
   * @param options    {@link com.inet.lib.markdown.MarkDownParserOptions}
   * @param indent     count of spaces to match the marker on which lines still belong to this list
   * @param ordered    true for an ordered list. If this value is false, the list is a bullet list.
   * @param markerChar next char in a list, when ordered the marker number must end before this char
   * @param startText  the start number of an ascending list or null
   */
  private ListBlock( @Nonnull MarkDownParserOptions options, int indent, boolean ordered, int markerChar, String startText ) {
    super( options );
    this.indent = indent;
    this.ordered = ordered;
    this.markerChar = markerChar;
    this.startText = startText;
    awaitingItem = true;
  }

  /**
   * @param reader {@link CharReader}
   * @param options {@link MarkDownParserOptions}
   * @param indent Count of spaces before the marker
   * @param markerChar The first char of the marker: '*', '+', '-' or the first digit of an ordered list
   * @param immediatePredecessor Set to true to reject a list whose only child is an empty paragraph.
   * @return A {@link MarkdownBlock} if a list could be detected, otherwise null
   * @throws IOException IOException
   */
  static MarkdownBlock parse(@Nonnull CharReader reader, @Nonnull MarkDownParserOptions options, int indent, int markerChar, boolean immediatePredecessor ) throws IOException {
    boolean ordered;
    String startText;
    switch( markerChar ) {
      case '-':
      case '+':
      case '*':
        if( !updateContinuable( reader ) ) {
          reader.unread( markerChar ); // Unread the check char
          return null;
        }
        // A bullet marker plus its one separating space set the content column, so "- item" at
        // indent 0 gives indent 2 and continuation lines need two spaces.
        indent += 2; // unordered list, marker and space counts as indent
        ordered = false;
        startText = null;
        break;
      default:
        StringBuilder builder = reader.scratchBuilder();
        markerChar = parseMarkerNumber( reader, builder, markerChar );
        if( markerChar == -1 ) {
          return null;
        }
        startText = builder.toString();
        // The builder also holds the '.' or ')' terminator, so "12. item" at indent 0 gives
        // startText "12." and indent 3 + 1 = 4.
        indent += startText.length() + 1; // ordered list, number (length of startText) and space counts as indent
        ordered = true;
        break;
    }
    // Extra spaces after the marker move the content column further; four or more count as 0, so
    // they stay with the content as indented text.
    indent += ParseUtils.countIndent( reader );

    ListBlock list = new ListBlock( options, indent, ordered, markerChar, startText );
    list.parse( reader );
    if( immediatePredecessor && list.children.size() == 1 ) {
      MarkdownBlock child = list.children.get( 0 );
      if( child.getClass() == ParagraphBlock.class && ((ParagraphBlock)child).isBlank() ) { // Single empty block
        // Pushback puts each char in front of the input, so the line is rebuilt from its end
        // backwards: line end first, then spaces, then marker.
        reader.unread( '\n' ); // Restore line end
        if( startText != null ) {
          ParseUtils.unreadSpaces( reader, indent - 1 - startText.length() ); // Restore indent and space after start text
          ParseUtils.unreadText( reader, startText );
        } else {
          ParseUtils.unreadSpaces( reader, indent - 2 ); // Restore indent without marker
          reader.unread( markerChar ); // Restore marker
        }
        return null;
      }
    }
    return list;
  }

  /**
   * Check if a space or an EOF follows the start of a list. If not, the item does not start the list.
   *
   * @param reader {@link CharReader}
   * @return true if a space follows the start of a list
   * @throws IOException IOException
   */
  private static boolean updateContinuable( @Nonnull CharReader reader ) throws IOException {
    // Returns true for EOF, space, tab or line end; a line end is pushed back so the item's first
    // line reads as empty.
    int c = reader.read(); // Check if a space follows the char
    switch( c ) {
      case -1:
      case ' ':
        return true;
      case '\t':
        // The tab becomes spaces and one of them is read as the separator, so the rest of the tab
        // stays as indent.
        reader.expandTab();
        reader.read();
        return true;
      case '\n':
        reader.unread( c );
        return true;
      default:
        reader.unread( c );
        return false;
    }
  }

  /**
   * Parse the ordered marker and return the ending char of this number. Before you know if an ordered list starts here, you need
   * to read the char behind the number to detect a table header.
   *
   * @param reader {@link CharReader}
   * @param builder {@link StringBuilder} (scratch for the marker)
   * @param c0 The first char
   * @return the ending char or -1 if this are not a ordered list marker
   * @throws IOException IOException
   */
  private static int parseMarkerNumber( @Nonnull CharReader reader, StringBuilder builder, int c0 ) throws IOException {
    // The builder keeps every char read, including the terminator, so a failed match can push all
    // of it back.
    builder.append( (char)c0 );
    int c;
    do {
      c = reader.read();
      if( c != -1 ) {
        builder.append( (char)c );
      }
    } while( c >= '0' && c <= '9' && builder.length() < 10 );
    switch( c ) {
      case ')':
      case '.':
        if( updateContinuable( reader ) ) {
          return c;
        }
        break;
      default:
        break;
    }
    // This also pushes back the first digit, which the caller had already read, so callers must
    // not unread it again.
    ParseUtils.unreadText( reader, builder ); // not a valid ordered list item
    return -1;
  }

  @Override
  boolean matchLine( @Nonnull CharReader reader ) throws IOException {
    // Counts leading spaces; reaching indent continues the current item, otherwise the line may
    // start a sibling item or ends the list.
    int spaces = 0;
    while( true ) {
      int c = reader.read();
      switch( c ) {
        case -1:
          return false;
        case ' ':
          spaces++;
          if( spaces >= indent ) {
            return true;
          }
          continue;
        case '\t':
          reader.expandTab();
          continue;
        default:
          switch( markerChar ) {
            case ')':
            case '.':
              if( c >= '0' && c <= '9' ) {
                StringBuilder builder = reader.scratchBuilder();
                int newMarkerChar = parseMarkerNumber( reader, builder, c );
                if( newMarkerChar == -1 ) {
                  break;
                }
                if( newMarkerChar != markerChar ) {
                  // Restores the separator consumed after the other terminator, then the number,
                  // so the line is re-read without this list.
                  reader.unread( ' ' ); // different marker after the number down indent
                  ParseUtils.unreadText( reader, builder );
                  break;
                }
                // The new item sets a new content column, e.g. two spaces before "10. x" give 2 +
                // 3 + 1 = 6.
                indent = spaces + builder.length() + 1 + ParseUtils.countIndent( reader );
                finishItem();
                return true;
              }
              reader.unread( c ); // wrong marker
              break;
            case '-':
            case '+':
            case '*':
              if( c == markerChar && updateContinuable( reader ) ) { // new marker down indent
                // A line like "- - -" is a rule, not an item; it is pushed back as three marker
                // chars and a line end so it is parsed again outside the list.
                if( ParseUtils.isThematicBreak( reader, c ) ) {
                  // is not a new item
                  reader.unread( '\n' );
                  reader.unread( c );
                  reader.unread( c );
                  reader.unread( c );
                } else {
                  // Bullet item: leading spaces plus marker plus one space, plus any extra spaces
                  // before the content.
                  indent = spaces + 2 + ParseUtils.countIndent( reader );
                  finishItem();
                  return true;
                }
                break;
              }
              reader.unread( c ); // wrong marker
              break;
            default:
              reader.unread( c ); // down indent
              break;
          }
          // Restores the leading spaces so the line is re-read at its own indentation.
          ParseUtils.unreadSpaces( reader, spaces );
          return false;
      }
    }
  }

  @Override
  boolean allowsLazyLine() {
    return false;
  }

  /**
   * Set the last block of the last item to non appendable.
   */
  private void finishItem() {
    // Goes down the last child of each nested container, closing each one down to the deepest
    // block, so the next line cannot append to the previous item. Every list on the way must be
    // non-empty.
    List<MarkdownBlock> list = this.children;
    MarkdownBlock last;
    for(;;) {
      last = list.get( list.size()-1 );
      if( !(last instanceof ContainerBlock) ) {
        break;
      }
      ContainerBlock container = (ContainerBlock)last;
      list = container.children;
      container.appendable = false;
    }
    last.close();
    awaitingItem = true;
  }

  /**
   * Add the blocks. One line with list markers creates one list item, after a list item was created, the following blocks are
   * appended to this item until the list, paragraph or other content ends the item.
   * <p>
   * Sub lists would be a child of the list block and not a child of the item.
   *
   */
  @Override
  void addChild( @Nonnull MarkdownBlock child ) {
    super.addChild( child );
    // The first child after a marker starts an item; later children other than sub lists are
    // spacers that stay inside the current item.
    if( awaitingItem ) { // start a new item
      awaitingItem = false;
    } else { // an empty line or a other block was added
      if( child.getClass() != ListBlock.class ) {
        if( spacers == null ) {
          spacers = new HashSet<>();
        }
        spacers.add( child );
        // The block before this one is compared; a spacer after anything but a heading makes the
        // list loose. At least two children exist here, because the first child always clears
        // awaitingItem.
        if( tight && children.get( children.size()-2 ).getClass() != HeadingBlock.class ) {
          tight = false;
        }
      }
    }
  }

  @Override
  void removeLastChild() {
    MarkdownBlock last = children.remove( children.size() - 1 );
    // Removing a block that is not a spacer, or removing anything while no spacer exists, lets the
    // next child start an item again.
    if( spacers == null || !spacers.remove( last ) ) {
      awaitingItem = true;
    }
  }

  @Override
  public MarkdownBlock appendNewline( MarkDownParserOptions options ) {
    // An empty line becomes a closed, empty paragraph: the content of a pending item, or otherwise
    // a spacer that makes the list loose.
    ParagraphBlock paragraph = new ParagraphBlock( "" );
    paragraph.appendNewline( options );
    addChild( paragraph );
    return null;
  }

  @Override
  public void tokenizeTo( @Nonnull List<MarkDownToken> tokens, @Nonnull MarkDownParserOptions options, boolean tight ) {
    // A marker with no content still has to produce one item.
    if( awaitingItem ) {
      // Add an empty paragraph for the pending item
      appendNewline( options );
    }
    //<ol> (open ordered list), <ul> (open bullet list), <li> (open list item), </li> (close list item), </ol>/</ul> (close list)
    tokens.add( ordered ? new TextMarkDownToken( startText, MarkDownTokenType.OrderedList ) : MarkDownTokenType.BulletList );
    List<MarkdownBlock> list = children;
    HashSet<MarkdownBlock> spacerSet = spacers;
    // Children use this list's own tightness, not the caller's.
    tight = this.tight;
    int itemSize = list.size();
    tokens.add( MarkDownTokenType.ListItem );
    for( int i = 0; i < itemSize; i++ ) {
      MarkdownBlock block = list.get( i );
      // a content block that is neither a sub list nor a spacer starts a new item
      if( block.getClass() != ListBlock.class && (spacerSet == null || !spacerSet.contains( block )) ) {
        if( i > 0 ) {
          tokens.add( MarkDownTokenType.ListItemClose );
          tokens.add( MarkDownTokenType.ListItem );
        }
      }
      block.tokenizeTo( tokens, options, tight );
    }
    tokens.add( MarkDownTokenType.ListItemClose );
    tokens.add( ordered ? MarkDownTokenType.OrderedListClose : MarkDownTokenType.BulletListClose );
  }
}
