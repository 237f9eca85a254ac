package com.inet.lib.markdown;

import javax.annotation.Nonnull;

/**
 * A token that carries a text: plain text, the info string of a fenced code block or the start number of an ordered
 * list.
 */
public class TextMarkDownToken implements MarkDownToken
{

    @Nonnull
    private final String            text;

    @Nonnull
    private final MarkDownTokenType type;

    /**
     * Create a plain text token.
     *
     * @param text the text
     */
    public TextMarkDownToken( @Nonnull String text )
    {
        this( text, MarkDownTokenType.Text );
    }

    /**
     * Create a token of the given type that carries a text.
     *
     * @param text the text
     * @param type the type of the token
     */
    public TextMarkDownToken( @Nonnull String text, @Nonnull MarkDownTokenType type )
    {
        this.text = text;
        this.type = type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public MarkDownTokenType getType()
    {
        return type;
    }

    /**
     * Returns the text of this token.
     *
     * @return the text
     */
    @Override
    @Nonnull
    public String getReplaceText()
    {
        return text;
    }
}
