package com.inet.lib.markdown;

import javax.annotation.Nullable;

/**
 * Options of the markdown parser.
 */
public class MarkDownParserOptions
{

    private final boolean           emptyLine;

    private final boolean           scanForHyperlinks;

    @Nullable
    private final MarkDownExtension extension;

    /**
     * Create the options.
     *
     * @param emptyLine true to keep empty lines as hard breaks instead of wrapping paragraphs
     * @param scanForHyperlinks true to turn bare http(s) URLs and e-mail addresses in the text into links
     * @param extension the extension of the inline parsing or null
     */
    public MarkDownParserOptions( boolean emptyLine, boolean scanForHyperlinks, @Nullable MarkDownExtension extension )
    {
        this.emptyLine = emptyLine;
        this.scanForHyperlinks = scanForHyperlinks;
        this.extension = extension;
    }

    /**
     * Returns whether empty lines are kept as hard breaks instead of wrapping paragraphs.
     *
     * @return true if empty lines are kept
     */
    public boolean isEmptyLine()
    {
        return emptyLine;
    }

    /**
     * Returns whether bare http(s) URLs and e-mail addresses in the text become links.
     *
     * @return true if the text is scanned for hyperlinks
     */
    public boolean isScanForHyperlinks()
    {
        return scanForHyperlinks;
    }

    /**
     * Returns the extension of the inline parsing.
     *
     * @return the extension or null
     */
    @Nullable
    public MarkDownExtension getExtension()
    {
        return extension;
    }
}
