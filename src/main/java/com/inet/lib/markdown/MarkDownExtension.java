package com.inet.lib.markdown;

import com.inet.lib.json.FastStringReader;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Extends the inline parsing with own markup. It sees every character before the built-in rules.
 */
public interface MarkDownExtension
{

    /**
     * Handles the character that was just read.
     *
     * @param c the character, -1 at the end of the text
     * @param reader the reader of the text, standing after c; the extension reads its markup from it
     * @param tokens receives the tokens of the extension
     * @param nested true inside a link label
     * @return true if the extension took the character, false to let the built-in rules handle it
     */
    boolean read( int c, @Nonnull FastStringReader reader, @Nonnull Consumer<MarkDownToken> tokens, boolean nested );
}
