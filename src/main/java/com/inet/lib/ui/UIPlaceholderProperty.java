package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Property for a simple input with a placeholder string.
 */
@JsonData
public class UIPlaceholderProperty extends UIProperty {

    /**
     * The placeholder for the input.
     */
    @Nullable
    private String placeholder;

    /**
     * @param type the type of the element like {@link #TYPE_INPUT_TEXT}.
     * @param key the key of the property for client-server-communication
     * @param label the text of the label or {@code null} if not label should be written
     * @param tooltip the tooltip or {@code null} if no tooltip shall be created
     * @param placeholder the placeholder for the input field
     */
    public UIPlaceholderProperty( @Nonnull String type, @Nonnull String key, @Nullable String label,
            @Nullable String tooltip, @Nullable String placeholder ) {
        // Base for the text, multi-line, number, password, search and unit inputs built in this
        // package.
        super( type, key, label, tooltip );
        this.placeholder = placeholder;
    }

    /**
     * Returns the placeholder for the input
     * 
     * @return the placeholder.
     */
    @Nullable
    public String getPlaceholder() {
        // Null means the input shows no placeholder text.
        return placeholder;
    }

}
