/*
 * Represents a thematic break as a block with no content; tokenizing always emits one HR token,
 * whatever the options or tightness.
 */
package com.inet.lib.markdown.parser;

import com.inet.lib.markdown.MarkDownParserOptions;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Parsed markdown horizontal ruler.
 */
class HorizontalRuleBlock implements MarkdownBlock {

  @Override
  public void tokenizeTo( @Nonnull List<MarkDownToken> tokens, @Nonnull MarkDownParserOptions options, boolean tight ) {
    tokens.add( MarkDownTokenType.HR );
  }

}
