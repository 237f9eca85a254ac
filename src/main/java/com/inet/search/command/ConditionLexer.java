/*
 * Splits a trimmed condition string into successive tokens, one per nextToken call, which returns
 * a type code and leaves the token text for getToken. Scanning resumes at a shared position index,
 * which only moves forward, so each getToken call reads the token from the latest nextToken call.
 * For example "size:>=5" yields FIELDNAME "size", OPERATOR ">=", TOKENS "5", then END.
 */
package com.inet.search.command;

import javax.annotation.Nonnull;

/**
 * Class to identify the issues of a String for the SearchCondition
 */
class ConditionLexer
{
  static final int END = 0; // End of text reached
  static final int FIELDNAME = 1; // Fieldname detected
  static final int TOKENS = 2; // Search tokens
  static final int QUOTE = 3; // Token contained in ' or "
  static final int OPERATOR = 4; // *, <, >, <=, >=, <> or !=

  private final String input;

  /**
   * Index of the first character not yet consumed; each returned token advances it past that
   * token's text.
   */
  private int position;

  @Nonnull
  private String token;

  ConditionLexer( @Nonnull String input )
  {
    this.input = input.trim();
    this.token = "";
  }

  @SuppressWarnings( "fallthrough" )
  int nextToken()
  {
    int inputLen = input.length();
    for( int i = position; i < inputLen; i++ )
    {
      char currentChar = input.charAt( i );
      switch( currentChar )
      {
        case '!' : // !=
        case '=' : // =
        case '<' : // <=, <> or <
        case '*' : // *
        case '>' : // >, >=
          // A two-character operator is only checked when the operator starts the pending text and
          // at least one character follows the pair; for "a:>=" the '>' is returned alone and the
          // trailing "=" comes back as TOKENS.
          if( position == i && i + 2 < inputLen )
          {
            switch( input.charAt( i + 1 ) )
            {
              case '=' :
              case '>' :
                String doubleTest = input.substring( position, i + 2 ).trim();
                switch( doubleTest )
                {
                  case ">=" :
                  case "<=" :
                  case "<>" :
                  case "!=" :
                    token = doubleTest;
                    position += token.length();
                    return OPERATOR;
                  default :
                    break;
                }
                break;
              default :
                break;
            }
          }
          // Only a lone '*', '>' or '<' (surrounding spaces trimmed) ends the token here; a lone
          // '=' or '!', or an operator inside a word, is scanned on as plain text.
          token = input.substring( position, i + 1 ).trim();
          switch( token )
          {
            case "*" :
            case ">" :
            case "<" :
              position = i + 1;
              return OPERATOR;
          }
          break;
        case '"' :
        case '\'' :
          // Text before a quote is returned as TOKENS only when a space separates it from the
          // quote, leaving position on the quote so the next call reads the quoted part; a quote
          // glued to a word stays part of that word.
          token = input.substring( position, i ).trim();
          if( position < i )
          {
            if( input.charAt( i - 1 ) == ' ' )
            {
              position = i;
              return TOKENS;
            }
          }
          else
          {
            // search close marker
            int e = input.indexOf( currentChar, i + 1 );
            // Without a closing quote the opening quote is skipped and scanning continues as plain
            // text.
            if( e > 0 )
            {
              token = input.substring( i + 1, e );
              position = e + 1;
              return QUOTE;
            }
            else
            {
              // ignore current quote
              position++;
            }
          }
          break;
        case ':' :
          token = input.substring( position, i ).trim();
          position = i + 1;
          // An empty name, as in a leading ':', is dropped and the colon consumed.
          if( token.length() > 0 )
          {
            return FIELDNAME;
          }
          break;
        default :
          // ignore
      }
    }
    // Remaining text is returned untrimmed as one TOKENS value; END also resets the token to
    // empty.
    if( position < inputLen )
    {
      token = input.substring( position );
      position = inputLen;
      return TOKENS;
    }
    token = "";
    return END;
  }

  @Nonnull
  String getToken()
  {
    return token;
  }
}
