package com.inet.lib.markdown.parser;

import java.io.IOException;
import java.io.Reader;

/**
 * Specialized variant of {@link java.io.PushbackReader} adapted to our needs.
 * <ul>
 * <li>No internal synchronization.
 * <li>Simplified optimized pushback buffer.
 * <li>Correctly handled old CR line breaks.
 * <li>Source position tracking.
 * </ul>
 */
class CharReader {

  private final Reader      reader;

  /**
   * Chars from pushbackIndex onward are read before the underlying reader.
   */
  private final  StringBuilder pushback = new StringBuilder();
  private int               pushbackIndex;
  private int               column;
  private final  StringBuilder scratch  = new StringBuilder();

  CharReader( Reader reader ) {
    this.reader = reader;
  }

  /**
   * Read one character from the pushback buffer or the underlying reader.
   */
  private int readRaw() throws IOException {
    int c;
    if( pushbackIndex < pushback.length() ) {
      c = pushback.charAt( pushbackIndex++ );
    } else {
      // The buffer is reset only once it is fully used, so unread can reuse the freed slots in
      // front of pushbackIndex.
      if( pushbackIndex > 0 ) {
        pushbackIndex = 0;
        pushback.setLength( 0 );
      }
      c = reader.read();
    }
    return c;
  }

  /**
   * Read one character.
   */
  int read() throws IOException {
    int c;
    switch( c = readRaw() ) {
      case '\r': // Convert \r and \r\n to \n
        c = readRaw();
        if( c != '\n' ) {
          // A lone CR is read as a line end and the next char is kept; CR LF gives one line end.
          if( c != -1 ) {
            unread( c );
          }
          c = '\n';
        }
        //$FALL-THROUGH$

      case '\n':
        column = 0;
        break;

      default:
        column++;
        break;
    }
    return c;
  }

  /**
   * Replace a tab with the necessary count of spaces.
   */
  void expandTab() throws IOException {
    // Runs after the tab was read and counted. Text "ab\t" puts the tab at column 3, so fill = 4 -
    // 2 = 2; the two unreads and the += 1 leave column at 2, and reading both spaces ends at the
    // stop at 4.
    final int fill = 4 - (column - 1) % 4;
    for( int i = 0; i < fill; i++ ) {
      unread( ' ' );
    }
    column += fill - 1;
  }

  /**
   * Push back a character to the input.
   */
  public void unread( int c ) {
    if( pushbackIndex > 0 ) {
      pushbackIndex -= 1;
      pushback.setCharAt( pushbackIndex, (char)c );
    } else {
      pushback.insert( 0, (char)c );
    }
    column -= 1;
  }

  /**
   * Push back a text to the input.
   */
  void unreadText( CharSequence text ) {
    for( int i = text.length() - 1; i >= 0; i-- ) {
      unread( text.charAt( i ) );
    }
  }

  /**
   * @return scratch {@link StringBuilder}
   */
  StringBuilder scratchBuilder() {
    // One shared builder, cleared on every call, so a caller must be done with its content before
    // the next scratchBuilder call.
    scratch.setLength( 0 );
    return scratch;
  }
}
