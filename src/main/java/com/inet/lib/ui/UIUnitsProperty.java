package com.inet.lib.ui;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.UnitConfigProperty;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Property for a simple input with a placeholder string and additional selectable units.
 */
@JsonData
public class UIUnitsProperty extends UIPlaceholderProperty {

    /**
     * The selectable units for the input.
     */
    @Nonnull
    private List<UnitConfigProperty.Unit> units;

    /**
     * Whether to use whole numbers if possible
     */
    private boolean preferWholeNumbers;

    /**
     * @param type as {@link UIProperty#TYPE_INPUT_UNIT}
     * @param key the key of the property for client-server-communication
     * @param label the text of the label or {@code null} if not label should be written
     * @param tooltip the tooltip or {@code null} if no tooltip shall be created
     * @param placeholder the placeholder for the input field
     * @param units the units.
     */
    public UIUnitsProperty( @Nonnull String type, @Nonnull String key, String label, String tooltip,
            String placeholder, @Nonnull List<UnitConfigProperty.Unit> units ) {
        // Defaults preferWholeNumbers to true, whereas UIInputBuilder.unitNumber passes false when
        // no flag is given.
        this( type, key, label, tooltip, placeholder, units, true );
    }

    /**
     * @param type as {@link UIProperty#TYPE_INPUT_UNIT}
     * @param key the key of the property for client-server-communication
     * @param label the text of the label or {@code null} if not label should be written
     * @param tooltip the tooltip or {@code null} if no tooltip shall be created
     * @param placeholder the placeholder for the input field
     * @param units the units.
     * @param preferWholeNumbers whether to use whole numbers if possible
     */
    public UIUnitsProperty( @Nonnull String type, @Nonnull String key, String label, String tooltip,
            String placeholder, @Nonnull List<UnitConfigProperty.Unit> units, boolean preferWholeNumbers ) {
        // The placeholder handling is inherited; this class only adds the units and the flag.
        super( type, key, label, tooltip, placeholder );
        // Stored by reference, so the caller's later changes to the list are visible here.
        this.units = units;
        this.preferWholeNumbers = preferWholeNumbers;
    }
}
