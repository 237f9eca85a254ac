package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An element helping to communication with the client.
 */
@JsonData
public class UIProperty extends ConditionalLocalizedKey {

    /**
     * Type for text-input.
     */
    public final static String TYPE_INPUT_TEXT = "ui-input-text";

    /**
     * Type for multi-line-text-input.
     */
    public final static String TYPE_INPUT_MULTILINE = "ui-input-multiline";

    /**
     * Type for input-fixed-number.
     */
    public final static String TYPE_INPUT_FIXED_NUMBER = "ui-input-number-fixed";

    /**
     * Type for input-float-number.
     */
    public final static String TYPE_INPUT_FLOAT_NUMBER = "ui-input-number-float";

    /**
     * Type for select-unit.
     */
    public final static String TYPE_INPUT_UNIT = "ui-input-unit";

    /**
     * Type for input-password.
     */
    public final static String TYPE_INPUT_PASSWORD = "ui-input-password";

    /**
     * Type for input-search.
     */
    public final static String TYPE_INPUT_SEARCH = "ui-input-search";

    /**
     * Type for checkbox.
     */
    public final static String TYPE_CHECKBOX = "ui-checkbox";

    /**
     * Type for radio button.
     */
    public final static String TYPE_RADIO_BUTTON = "ui-radio-button";

    /**
     * Type for select options.
     */
    public final static String TYPE_SELECT_OPTIONS = "ui-select-options";

    /**
     * Type for editable select options.
     */
    public final static String TYPE_SELECT_EDIT = "ui-select-edit";

    /**
     * Type for filtered select options.
     */
    public final static String TYPE_SELECT_FILTERED = "ui-select-filtered";

    /**
     * Type for file-chooser.
     */
    public final static String TYPE_CHOOSER_FILE = "ui-chooser-file";

    /**
     * Type for color-chooser.
     */
    public final static String TYPE_CHOOSER_COLOR = "ui-chooser-color";

    /**
     * Type for usergroup-chooser.
     */
    public final static String TYPE_CHOOSER_USERGROUP = "ui-chooser-usergroup";

    /**
     * Type for label.
     */
    public final static String TYPE_LABEL = "ui-label";

    /**
     * Type for link.
     */
    public final static String TYPE_LINK = "ui-link";

    /**
     * The type of the property like output or text-input-field.
     * See the static `TYPE`-fields in this class for more details.
     */
    @Nonnull
    private String type;

    /**
     * the tooltip for the property.
     */
    @Nullable
    private final String tooltip;

    /**
     * Create a new property to send to the client.
     * 
     * @param type the type of the element like {@link #TYPE_CHECKBOX} or {@link #TYPE_LABEL}.
     * @param key the key of the property in the client
     * @param label the text for the label or {@code null} for no label.
     * @param tooltip the text for the tooltip or {@code null} if there is not tooltip
     */
    public UIProperty( @Nonnull String type, @Nonnull String key, @Nullable String label, @Nullable String tooltip ) {
        // key and label are handled by ConditionalLocalizedKey; only type and tooltip are kept in
        // this class.
        super( key, label );
        // These checks run only with assertions enabled. The builders in this package always pass
        // one of the TYPE_ constants above.
        assert type != null;
        // key is checked only after the super call has already received it.
        assert key != null;

        this.type = type;
        this.tooltip = tooltip;
    }

    /**
     * Returns the type of the property like output or text-input-field.
     * 
     * @return the way how the property should be displayed.
     */
    @Nonnull
    public String getType() {
        // One of the TYPE_ constants when the property was created through a builder.
        return type;
    }

    /**
     * Returns the tooltip for the property.
     * 
     * @return the tooltip for the property or {@code null} if not shall be shown.
     */
    @Nullable
    public String getTooltip() {
        // Null means no tooltip is shown.
        return tooltip;
    }
}
