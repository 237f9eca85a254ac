/*
 * Recognizes a pipe table from a header line and a delimiter line, then collects each later line
 * as a row of cell strings until a newline makes it non-appendable. parse builds one alignment per
 * delimiter column and accepts the table only when the header splits into the same number of
 * cells, otherwise pushing back what it read. consumeLine splits rows to at most the column count,
 * and tokenizeTo emits head and body tokens, passing each cell to InlineParser.
 */
package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.CellMarkDownToken;
import com.inet.lib.markdown.CellMarkDownToken.Align;
import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parsed markdown table.
 */
class TableBlock implements MarkdownBlock {

  private final List<Align>        alignments;
  private final List<String>       headers;
  private final List<List<String>> rows = new ArrayList<>();
  private boolean                  appendable = true;

  private TableBlock( @Nonnull List<Align> alignments, @Nonnull List<String> headers ) {
    this.alignments = alignments;
    this.headers = headers;
  }

  /**
   * @param reader {@link CharReader}
   * @param line1  the header line
   * @param c      the first char after the newline of the header
   * @return {@link TableBlock} or null if no table could be found
   * @throws IOException IOException
   */
  @Nullable
  static TableBlock parse( @Nonnull CharReader reader, String line1, int c ) throws IOException {
    StringBuilder line2Builder = reader.scratchBuilder();
    boolean gotDashes = false;
    boolean gotVert = false;
    List<Align> alignments = new ArrayList<>();
    Align cAlign = Align.Default;
    // The caller has already read c, so it is pushed back to let the loop see the whole delimiter
    // line, which line2Builder also records for restoring on failure.
    reader.unread( c ); // first char of the table
    for(;;) {
      int c1 = reader.read();
      line2Builder.append( (char)c1 );
      switch( c1 ) {
        case ' ':
        case '\t':
          break;
        case ':':
          // A colon before any dash sets left alignment, as in ":--"; a second leading colon
          // rejects the line.
          if( !gotDashes ) {
            switch( cAlign ) {
              case Default:
                cAlign = Align.left;
                break;
              case left:
              case center:
              case right: // error
                // The first recorded char is the c the caller passed in, so it is left out of the
                // pushback and the reader ends up right after it, as on entry.
                line2Builder.deleteCharAt( 0 );
                reader.unreadText( line2Builder );
                return null;
            }
          } else {
            // A colon after the dashes turns Default into right ("--:") and left into center
            // (":-:"); any further colon rejects the line.
            switch( cAlign ) {
              case Default:
                cAlign = Align.right;
                break;
              case left:
                cAlign = Align.center;
                break;
              case center:
              case right: // error
                line2Builder.deleteCharAt( 0 );
                reader.unreadText( line2Builder );
                return null;
            }
          }
          break;
        case '|':
          // A pipe ends the current column, but only a column that had dashes gets an alignment,
          // so "|--|--|" yields two columns, not three.
          if( gotDashes ) {
            alignments.add( cAlign );
          }
          gotDashes = false;
          gotVert = true;
          cAlign = Align.Default;
          break;
        case '-':
          gotDashes = true;
          break;
        case '\n':
        case -1:
          // A final column without a trailing pipe counts only if the line had a pipe or a colon,
          // so a bare "---" gives no columns and no table, while "--:" gives one right-aligned
          // column.
          if( gotDashes && ( gotVert || cAlign != Align.Default ) ) {
            alignments.add( cAlign );
          }
          if( alignments.size() > 0 ) {
            // On success the header line is pushed back with its newline and split with no cell
            // limit; "a | b" gives the cells "a" and "b", matching a two-column delimiter.
            reader.unread( '\n' );
            reader.unreadText( line1 );
            List<String> headers = parseCells( reader, new StringBuilder(), Integer.MAX_VALUE );
            if( alignments.size() == headers.size() ) {
              return new TableBlock( alignments, headers );
            }
          }
          if( c1 == -1 ) {
            line2Builder.setLength( line2Builder.length() - 1 );
          }
          //$FALL-THROUGH$

        default: // error
          line2Builder.deleteCharAt( 0 );
          reader.unreadText( line2Builder );
          return null;

      }
    }
  }

  @Override
  public boolean isAppendable() {
    return appendable;
  }

  @Override
  public MarkdownBlock appendNewline( MarkDownParserOptions options ) {
    appendable = false;
    return null;
  }

  @Override
  public void consumeLine( @Nonnull CharReader reader ) throws IOException {
    StringBuilder cellBuilder = reader.scratchBuilder();
    int columnCount = alignments.size();
    ArrayList<String> line = parseCells( reader, cellBuilder, columnCount );
    // Short rows are padded with empty strings so each row has exactly one cell per alignment.
    while( line.size() < columnCount ) {
      line.add( "" );
    }
    rows.add( line );
  }

  /**
   * Parse next line into cells.
   *
   * @param reader       {@link CharReader}
   * @param cellBuilder scratch builder
   * @param maxCells     max count of cells to detect as a table cell
   * @return the parsed cells
   * @throws IOException IOException
   */
  private static ArrayList<String> parseCells( @Nonnull CharReader reader, StringBuilder cellBuilder, int maxCells ) throws IOException {
    ArrayList<String> cells = new ArrayList<>();
    loop: for(;;) {
      int c = reader.read();
      switch( c ) {
        case '\n':
        case -1:
          // A trailing pipe leaves the builder empty, so "a|b|" yields two cells; a trailing run
          // of spaces still adds one empty cell.
          if( cellBuilder.length() > 0 ) { // Add the last cell, if not empty
            cells.add( cellBuilder.toString().trim() );
          }
          break loop;
        case '|':
          String cellText = cellBuilder.toString().trim();
          // skip leading empty cell
          if( cellText.isEmpty() && cells.size() == 0 ) {
            cellBuilder.setLength( 0 );
          } else {
            cells.add( cellText );
            // Once maxCells cells are kept, the rest of the line is read and dropped, so a row
            // never exceeds the column count.
            if( cells.size() >= maxCells ) {
              // ignore further cells
              ParseUtils.readLine( reader );
              break loop;
            } else {
              cellBuilder.setLength( 0 );
            }
          }
          continue loop;

        case '\\':
          // The escaped char goes into the cell; the backslash is dropped only for "\|", so it is
          // cell text, not a separator, and other escapes are left for inline parsing.
          c = reader.read(); // Escaping
          if( c == -1 ) {
            continue loop;
          }
          if( c != '|' ) {
            cellBuilder.append( '\\' );
          }
          //$FALL-THROUGH$

        default:
          cellBuilder.append( (char)c );
          continue loop;
      }
    }
    return cells;
  }

  @Override
  public void tokenizeTo( @Nonnull List<MarkDownToken> tokens, @Nonnull MarkDownParserOptions options, boolean tight ) {
    tokens.add( MarkDownTokenType.Table );

    tokens.add( MarkDownTokenType.Thead );
    tokens.add( MarkDownTokenType.Tr );
    int columnCount = alignments.size();
    for( int i = 0; i < columnCount; i++ ) {
      tokens.add( new CellMarkDownToken( MarkDownTokenType.Th, alignments.get( i ) ) );
      new InlineParser( headers.get( i ) ).parse( tokens, options );
      tokens.add( MarkDownTokenType.ThClose );
    }
    tokens.add( MarkDownTokenType.TrClose );
    tokens.add( MarkDownTokenType.TheadClose );

    if( rows.size() > 0 ) {
      tokens.add( MarkDownTokenType.Tbody );
      for( List<String> row : rows ) {
        tokens.add( MarkDownTokenType.Tr );
        int cellCount = Math.min( columnCount, row.size() );
        for( int i = 0; i < cellCount; i++ ) {
          tokens.add( new CellMarkDownToken( MarkDownTokenType.Td, alignments.get( i ) ) );
          new InlineParser( row.get( i ) ).parse( tokens, options );
          tokens.add( MarkDownTokenType.TdClose );
        }
        tokens.add( MarkDownTokenType.TrClose );
      }
      tokens.add( MarkDownTokenType.TbodyClose );
    }

    tokens.add( MarkDownTokenType.TableClose );
  }

}
