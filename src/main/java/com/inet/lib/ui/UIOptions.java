package com.inet.lib.ui;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Property describing options to select from, like radio buttons or a drop-down-list.
 */
@JsonData
public class UIOptions extends UIProperty {

    /**
     * Shared by radio buttons and drop-down lists; the type string decides which one is meant.
     */
    @Nonnull
    private List<SelectOption> options;

    /**
     * @param type as {@link UIProperty#TYPE_SELECT_OPTIONS} or {@link UIProperty#TYPE_RADIO_BUTTON}
     * @param key the key of the property for client-server-communication
     * @param label the text of the label or {@code null} if not label should be written
     * @param tooltip the tooltip or {@code null} if no tooltip shall be created
     * @param options the options to select from
     */
    public UIOptions( @Nonnull String type, @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nonnull List<SelectOption> options ) {
        super( type, key, label, tooltip );
        // This check runs only when the JVM has assertions enabled.
        assert options != null;
        // Kept by reference, so the caller's later changes to the list show up here.
        this.options = options;
    }

    /**
     * Returns the list of options to select from.
     * 
     * @return list of options, not null
     */
    @Nonnull
    public List<SelectOption> getOptions() {
        return options;
    }

}
