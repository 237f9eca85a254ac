package com.inet.lib.markdown;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A table header or data cell with the alignment of its column.
 */
public class CellMarkDownToken implements MarkDownToken
{

    /**
     * The alignment of a table column.
     */
    public enum Align
    {
        Default, left, center, right
    }

    @Nonnull
    private final MarkDownTokenType type;

    @Nonnull
    private final Align             align;

    /**
     * Create a cell token.
     *
     * @param type Th or Td
     * @param align the alignment of the column
     */
    public CellMarkDownToken( @Nonnull MarkDownTokenType type, @Nonnull Align align )
    {
        this.type = type;
        this.align = align;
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
     * A cell stands for no text; its content follows as separate tokens.
     *
     * @return null
     */
    @Override
    @Nullable
    public String getReplaceText()
    {
        return null;
    }

    /**
     * Returns the alignment of the column.
     *
     * @return the alignment
     */
    @Nonnull
    public Align getAlign()
    {
        return align;
    }
}
