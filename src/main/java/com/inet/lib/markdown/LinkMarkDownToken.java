package com.inet.lib.markdown;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A hyperlink or an image.
 */
public class LinkMarkDownToken implements MarkDownToken
{

    @Nonnull
    private final MarkDownTokenType type;

    @Nonnull
    private final String            url;

    @Nullable
    private final String            alt;

    @Nullable
    private final String            title;

    /**
     * Create a link token.
     *
     * @param type Hyperlink or Image
     * @param url the destination of the link or the source of the image
     * @param alt the alternative text of an image
     * @param title the title
     */
    public LinkMarkDownToken( @Nonnull MarkDownTokenType type, @Nonnull String url, @Nullable String alt, @Nullable String title )
    {
        this.type = type;
        this.url = url;
        this.alt = alt;
        this.title = title;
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
     * A link stands for no text of its own; the text of a hyperlink follows as separate tokens.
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
     * Returns the destination of the link or the source of the image.
     *
     * @return the url
     */
    @Nonnull
    public String getUrl()
    {
        return url;
    }

    /**
     * Returns the alternative text of an image.
     *
     * @return the alternative text or null
     */
    @Nullable
    public String getAlt()
    {
        return alt;
    }

    /**
     * Returns the title.
     *
     * @return the title or null
     */
    @Nullable
    public String getTitle()
    {
        return title;
    }
}
