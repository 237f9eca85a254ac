package com.inet.lib.markdown.parser;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Parse utilities.
 */
class ParseUtils {

  /**
   * Read the rest of the current line.
   */
  @Nonnull
  static String readLine( @Nonnull CharReader reader ) throws IOException {
    String text = readText( reader, false, false ); // Not null if stopOnEof == false
    assert text != null;
    return text;
  }

  /**
   * Reads characters from the input until a line break or the end of the input.
   *
   * @param stopOnEof true to return null if the end of input was reached before any character, false to return an empty string.
   */
  static String readText( @Nonnull CharReader reader, boolean stopOnEof, boolean escaping ) throws IOException {
    StringBuilder text = reader.scratchBuilder();
    for(;;) {
      int c = reader.read();
      switch( c ) {
        case '\n':
          return text.toString();

        case -1:
          // Null only when EOF comes before any char; an empty line still returns "".
          if( stopOnEof && text.length() == 0 ) {
            return null;
          }
          return text.toString();

        case '\\':
          if( escaping ) {
            int c1 = reader.read();
            // Escapable punctuation keeps only the char. Any other char keeps the backslash, and
            // that char is pushed back to be read normally.
            switch( c1 ) {
              case '!':
              case '"':
              case '#':
              case '$':
              case '%':
              case '&':
              case '\'':
              case '(':
              case ')':
              case '*':
              case '+':
              case ',':
              case '-':
              case '.':
              case '/':
              case ':':
              case ';':
              case '<':
              case '=':
              case '>':
              case '?':
              case '@':
              case '[':
              case '\\':
              case ']':
              case '^':
              case '_':
              case '`':
              case '{':
              case '|':
              case '}':
              case '~':
                text.append( (char)c1 );
                break;

              default:
                text.append( '\\' );
                if( c1 != -1 ) {
                  reader.unread( c1 );
                }
                break;
            }
          } else {
            text.append( '\\' );
          }
          break;

        default:
          text.append( (char)c );
          break;
      }
    }
  }

  /**
   * Check and consume one character.
   *
   * @param reader {@link CharReader}
   * @param c      character to consume
   * @return true, if the character was found
   */
  static boolean consumeIndentedChar( @Nonnull CharReader reader, char c ) throws IOException {
    int indentCount = 0;
    for(;;) {
      int c1 = reader.read();
      switch( c1 ) {
        case ' ':
          // Up to three leading spaces are allowed; a fourth fails and all read spaces are pushed
          // back.
          if( ++indentCount < 4 ) {
            continue;
          }
          break;
        case -1:
          return false;

        default:
          if( c1 == c ) {
            return true;
          }
          reader.unread( c1 ); // Invalid closing character, will not close the block
          break;
      }
      unreadSpaces( reader, indentCount );
      return false;
    }
  }

  /**
   * @param reader {@link CharReader}
   * @return read <code>space</code> count or 0 if more than 3 spaces was found
   */
  static int countIndent( @Nonnull CharReader reader ) throws IOException {
    int spaces = 0;
    for(;;) {
      int c1 = reader.read();
      switch( c1 ) {
        case ' ':
          // Four or more spaces return 0 and are all pushed back, so the text stays indented
          // content. "  x" returns 2 and pushes back 'x'.
          if( ++spaces < 4 ) {
            break;
          }
          unreadSpaces( reader, spaces );
          return 0;
        case '\t':
          // The tab becomes spaces in the pushback, which this loop then counts.
          reader.expandTab();
          break;
        case -1:
          return spaces;
        default:
          reader.unread( c1 );
          return spaces;
      }
    }
  }

  /**
   * Consume the repeated character <code>c</code> followed by optional spaces up to the line end. If other content follows, the
   * read spaces and characters are pushed back.
   *
   * @param reader {@link CharReader}
   * @param c      character to consume
   * @return <code>true</code> if the remaining line range contains only <code>c</code>
   */
  static boolean consumeRepeatedChar( @Nonnull CharReader reader, int c ) throws IOException {
    int c1;
    // Starting at -1 makes count equal the number of c read, since the last read does not match:
    // "==x" gives count 2.
    int count = -1;
    do {
      c1 = reader.read();
      count++;
    } while( c1 == c ); // Consume all repeated characters
    int spaces = 0;
    for(;;) {
      switch( c1 ) {
        case '\n':
        case -1:
          return true;

        case ' ': // Consume trailing spaces
          spaces++;
          c1 = reader.read();
          continue;

        default:
          reader.unread( c1 );
          for( int i = 0; i < spaces; i++ ) {
            // Spaces are pushed back before the repeated chars, so the line is read again in its
            // first order.
            reader.unread( ' ' ); // Restore non-trailing spaces
          }
          for( int i = 0; i < count; i++ ) {
            reader.unread( c ); // Restore repeated characters
          }
          return false;
      }
    }
  }

  /**
   * Check if the <code>lineInitialChar</code> was found at least 3 times on the current line.
   *
   * @param reader          {@link CharReader}
   * @param lineInitialChar the char that was already used to detect a line end
   * @return true if a thematic break is detected
   * @throws IOException IOException
   */
  static boolean isThematicBreak( @Nonnull CharReader reader, int lineInitialChar ) throws IOException {
    StringBuilder builder = reader.scratchBuilder();
    // Starts at 1 for the char the caller already read: "- - -" reaches 3, while "- -" fails.
    // Spaces and tabs between the chars are allowed.
    int ruleCharCount = 1;
    for(;;) {
      int c1 = reader.read();
      if( c1 != -1 ) {
        builder.append( (char)c1 );
      }
      switch( c1 ) {
        case -1:
        case '\n':
          if( ruleCharCount >= 3 ) {
            return true;
          }
          break;

        case ' ':
        case '\t':
          continue;

        default:
          if( c1 == lineInitialChar ) {
            ruleCharCount++;
            continue;
          }
          break;
      }
      // Invalid character, will not close the block
      reader.unreadText( builder );
      return false;
    }
  }

  /**
   * Unread spaces.
   *
   */
  static void unreadSpaces( @Nonnull CharReader reader, int count ) throws IOException {
    // A count of 0 or less pushes nothing back.
    for( int i = 0; i < count; i++ ) {
      reader.unread( ' ' );
    }
  }

  static void unreadText( @Nonnull CharReader reader, @Nonnull CharSequence builder ) throws IOException {
    // Pushed back from the end, so the text is read again in its first order.
    for( int i = builder.length() - 1; i >= 0; i-- ) {
      reader.unread( builder.charAt( i ) );
    }
  }
}
