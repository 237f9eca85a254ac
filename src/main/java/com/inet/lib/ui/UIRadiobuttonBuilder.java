package com.inet.lib.ui;

import com.inet.field.SelectOption;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helps to create radio-buttons
 */
public class UIRadiobuttonBuilder {

    /**
     * The translator of this group resolves label, tooltip and option keys.
     */
    private final UIGroup group;

    UIRadiobuttonBuilder( UIGroup group ) {
        this.group = group;
    }

    /**
     * Create a radio-button with automatic translation of label and tooltip.
     * 
     * @param key The key of the property for client-server-communication and for the translation of label and
     *            tooltip.
     * @param options the options to select from, which will be displayed as radio buttons.
     * @return the property.
     */
    @Nonnull
    public UIProperty create( @Nonnull String key, @Nonnull List<SelectOption> options ) {
        // The key is also the label key. The tooltip comes from key + ".tooltip" and is null if
        // absent.
        return create( key, group.getTranslator().translate( key ),
                       group.getTranslator().translateOptional( key + ".tooltip" ), options );
    }

    /**
     * Create a radio-button with automatic translation of labels and tooltip.
     *
     * @param key The key of the property for client-server-communication and for the translation of label and
     *            tooltip.
     * @param options the options to select from. The entries will be translated before displaying.
     *
     * @return the property.
     */
    @Nonnull
    public UIProperty createFromKeys( @Nonnull String key, @Nonnull List<String> options ) {
        // Each string is both the option value and its translation key; the label and tooltip then
        // follow as in create(key, options).
        return create( key, toSelectOptions( options ) );
    }

    /**
     * Create a radio-button with automatic translation of labels.
     *
     * @param key The key of the property for client-server-communication.
     * @param label the text of the label or {@code null} if not label should be written
     * @param tooltip the tooltip or {@code null} if no tooltip shall be created
     * @param options the options to select from. The entries will be translated before displaying.
     *
     * @return the property.
     */
    @Nonnull
    public UIProperty createFromKeys( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nonnull List<String> options ) {
        // Only the options are translated here; label and tooltip are used as given.
        return create( key, label, tooltip, toSelectOptions( options ) );
    }

    /**
     * An option key without a translation gets the key itself as its display text. Order and duplicates of the input
     * list are kept.
     */
    @Nonnull
    private List<SelectOption> toSelectOptions( @Nonnull List<String> list ) {
        // Fetched once, outside the stream, so every option is translated by the same translator.
        UITranslator translator = group.getTranslator();
        return list.stream()
                   .map( s -> new SelectOption( s, translator.translate( s ) ) )
                   .collect( Collectors.toList() );
    }

    /**
     * Create a radio-button.
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @param tooltip The tooltip or {@code null} if no tooltip shall be created.
     * @param options the options to select from, which will be displayed as radio buttons.
     * @return the property.
     */
    @Nonnull
    public UIProperty create( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nonnull List<SelectOption> options ) {
        // TYPE_RADIO_BUTTON is the only difference from UISelectBuilder.options, which builds the
        // same UIOptions class.
        return group.custom( new UIOptions( UIProperty.TYPE_RADIO_BUTTON, key, label, tooltip, options ) );
    }
}
