package com.inet.lib.ui;

import com.inet.annotations.JsonData;

/**
 * Property for a simple password-input-field with a placeholder string.
 */
@JsonData
public class UIPasswordProperty extends UIPlaceholderProperty {

    /**
     * @param type as {@link UIProperty#TYPE_INPUT_PASSWORD}
     * @param key the key of the property for client-server-communication
     * @param label the text of the label or {@code null} if not label should be written
     * @param tooltip the tooltip or {@code null} if no tooltip shall be created
     * @param placeholder the placeholder for the input field
     */
    public UIPasswordProperty( String type, String key, String label, String tooltip, String placeholder ) {
        // The subclass adds no state; it exists only so password inputs have their own class.
        super( type, key, label, tooltip, placeholder );
    }

}
