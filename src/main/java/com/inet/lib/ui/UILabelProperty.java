package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A label-property, which is only text without input fields.
 */
@JsonData
public class UILabelProperty extends UIProperty {

    /**
     * The text of the label
     */
    @Nullable
    private String text;

    /**
     * Color for the label.
     */
    enum LabelColor {
        /**
         * The enum is package-private, so code outside this package can only pass null for the
         * color and gets colored labels through UILabelBuilder.
         */
        SUCCESS, WARNING, DANGER, PRIMARY, MUTED
    }

    /**
     * The color of the label.
     */
    @Nullable
    private LabelColor color;

    /**
     * @param type as {@link UIProperty#TYPE_LABEL}
     * @param key the key of the property for client-server-communication
     * @param label the text of the label or {@code null} if not label should be written
     * @param tooltip the tooltip or {@code null} if no tooltip shall be created
     * @param text the text for the label.
     * @param color the color of the label or {@code null} for the standard color.
     */
    public UILabelProperty( @Nonnull String type, @Nonnull String key, @Nullable String label,
            @Nullable String tooltip, @Nullable String text, @Nullable LabelColor color ) {
        // Label and tooltip go to UIProperty. The text here is shown even when the label is null.
        super( type, key, label, tooltip );
        this.text = text;
        this.color = color;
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
     * Returns the color of the label.
     * 
     * @return color of label.
     */
    public LabelColor getColor() {
        // Null means the standard color.
        return color;
    }
}
