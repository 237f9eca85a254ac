package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A link-property, which is only text without input fields.
 */
@JsonData
public class UILinkProperty extends UIProperty {

    /**
     * The text of the label
     */
    @Nullable
    private String text;

    /**
     * The url.
     */
    @Nullable
    private String href;

    /**
     * @param type as {@link UIProperty#TYPE_LINK}
     * @param key the key of the property for client-server-communication
     * @param label the text of the label or {@code null} if not label should be written
     * @param tooltip the tooltip or {@code null} if no tooltip shall be created
     * @param text the HTML for the label.
     * @param href the href for the url or null.
     */
    public UILinkProperty( @Nonnull String type, @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nullable String text, @Nullable String href ) {
        super( type, key, label, tooltip );

        // Per the builder contract the text may contain HTML; it is stored unchanged.
        this.text = text;
        this.href = href;
    }

    /**
     * Returns the text of the label
     * 
     * @return text of the label
     */
    @Nullable
    public String getText() {
        return text;
    }

    /**
     * Returns the url http address
     * 
     * @return url of http address
     */
    @Nullable
    public String getHref() {
        // May be null; the builder passes on whatever href the caller gave.
        return href;
    }
}
