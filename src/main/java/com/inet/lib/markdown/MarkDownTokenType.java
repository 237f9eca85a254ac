package com.inet.lib.markdown;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The types of the markdown tokens. A type without further data is itself the token, so the parser compares such
 * tokens by identity.
 */
public enum MarkDownTokenType implements MarkDownToken
{
    Blockquote, BlockquoteClose,
    Bold, BoldClose,
    BulletList, BulletListClose,
    Code, CodeClose,
    HR,
    HardBreak,
    SoftBreak,
    Heading1, Heading1Close,
    Heading2, Heading2Close,
    Heading3, Heading3Close,
    Heading4, Heading4Close,
    Heading5, Heading5Close,
    Heading6, Heading6Close,
    Hyperlink, HyperlinkClose,
    Image,
    Italic, ItalicClose,
    ListItem, ListItemClose,
    OrderedList, OrderedListClose,
    Paragraph, ParagraphClose,
    PreCode, PreCodeClose,
    Strikethrough( "~~" ), StrikethroughClose,
    Table, TableClose,
    Tbody, TbodyClose,
    Td, TdClose,
    Text,
    Th, ThClose,
    Thead, TheadClose,
    Tr, TrClose,
    Underline( "__" ), UnderlineClose;

    @Nullable
    private final String replaceText;

    /**
     * Type without a literal marker.
     */
    private MarkDownTokenType()
    {
        this( null );
    }

    /**
     * Type with a literal marker.
     *
     * @param replaceText the marker that stays as text if the markup is not closed
     */
    private MarkDownTokenType( @Nullable String replaceText )
    {
        this.replaceText = replaceText;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public MarkDownTokenType getType()
    {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String getReplaceText()
    {
        return replaceText;
    }
}
