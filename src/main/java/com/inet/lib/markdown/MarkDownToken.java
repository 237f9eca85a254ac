package com.inet.lib.markdown;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A token of a parsed markdown document, in document order.
 */
public interface MarkDownToken
{

    /**
     * Returns the type of this token.
     *
     * @return the type
     */
    @Nonnull
    MarkDownTokenType getType();

    /**
     * Returns the text that this token stands for: the content of a text token, or the literal marker of an inline
     * markup token that stays text when it is not closed.
     *
     * @return the text or null if the token stands for no text
     */
    @Nullable
    String getReplaceText();
}
