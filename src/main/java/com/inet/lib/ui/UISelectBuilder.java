package com.inet.lib.ui;

import com.inet.field.SelectOption;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helps to create properties to get a property selected out of options.
 */
public class UISelectBuilder {

    /**
     * The translator of this group resolves label, tooltip and option keys.
     */
    private final UIGroup group;

    UISelectBuilder( UIGroup group ) {
        this.group = group;
    }

    /**
     * Create a option-selection-property for a drop-down-list with translated label and tooltip.
     * The options will be translated before display.
     *
     * @param key The key of the property for client-server-communication and for the translation of label and
     *            tooltip.
     * @param options the options to select from. Before display they will be translated.
     * @return the property.
     */
    @Nonnull
    public UIProperty optionsFromKeys( @Nonnull String key, @Nonnull List<String> options ) {
        // Each string is both the option value and its translation key. The label comes from key
        // and the tooltip from key + ".tooltip".
        return options( key, toSelectOptions( options ) );
    }

    /**
     * Create an option-selection-property for a drop-down-list.
     * The options will be translated before display.
     *
     * @param key The key of the property for client-server-communication.
     * @param label the text of the label or {@code null} if not label should be written
     * @param tooltip the tooltip or {@code null} if no tooltip shall be created
     * @param options the options to select from. Before display they will be translated.
     * @return the property.
     */
    @Nonnull
    public UIProperty optionsFromKeys( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nonnull List<String> options ) {
        // Only the options are translated here; label and tooltip are used as given.
        return options( key, label, tooltip, toSelectOptions( options ) );
    }

    /**
     * An option key without a translation gets the key itself as its display text. Order and duplicates are kept.
     */
    @Nonnull
    private List<SelectOption> toSelectOptions( @Nonnull List<String> list ) {
        // Fetched once so that every option is translated by the same translator.
        UITranslator translator = group.getTranslator();
        return list.stream()
                   .map( s -> new SelectOption( s, translator.translate( s ) ) )
                   .collect( Collectors.toList() );
    }

    /**
     * Create a option-selection-property for a drop-down-list with translated label and tooltip.
     * 
     * @param key The key of the property for client-server-communication and for the translation of label and
     *            tooltip.
     * @param options the options to select from.
     * @return the property.
     */
    @Nonnull
    public UIProperty options( @Nonnull String key, @Nonnull List<SelectOption> options ) {
        // The key is also the label key. The tooltip is null when key + ".tooltip" has no
        // translation.
        return options( key, group.getTranslator().translate( key ),
                        group.getTranslator().translateOptional( key + ".tooltip" ), options );
    }

    /**
     * Create an option-selection-property for a drop-down-list.
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @param tooltip The tooltip or {@code null} if no tooltip shall be created.
     * @param options the options to select from.
     * @return the property.
     */
    @Nonnull
    public UIProperty options( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nonnull List<SelectOption> options ) {
        // Builds the same UIOptions class as the radio-button builder; only TYPE_SELECT_OPTIONS
        // differs. The options list is kept as given.
        return group.custom( new UIOptions( UIProperty.TYPE_SELECT_OPTIONS, key, label, tooltip, options ) );
    }

    /**
     * Create an editable drop-down-list with automatic translation of label and tooltip.
     * 
     * @param key The key of the property for client-server-communication and for the translation of label and
     *            tooltip.
     * @param selectOptions the name of a {@link UISelectOptions}-extension
     * @return the property.
     */
    @Nonnull
    public UIProperty edit( @Nonnull String key, @Nonnull String selectOptions ) {
        // Note the argument order: selectOptions comes before label and tooltip, unlike in the
        // input builders.
        return edit( key, selectOptions, group.getTranslator().translate( key ),
                     group.getTranslator().translateOptional( key + ".tooltip" ) );
    }

    /**
     * Create an editable drop-down-list.
     * 
     * @param key The key of the property for client-server-communication.
     * @param selectOptions the name of a {@link UISelectOptions}-extension
     * @param label The text of the label or {@code null} if not label should be written.
     * @param tooltip The tooltip or {@code null} if no tooltip shall be created.
     * @return the property.
     */
    @Nonnull
    public UIProperty edit( @Nonnull String key, @Nonnull String selectOptions, @Nullable String label,
            @Nullable String tooltip ) {
        // The values are not listed here. With assertions enabled, UISelectProperty checks that an
        // extension with this name is registered.
        return group.custom( new UISelectProperty( UIProperty.TYPE_SELECT_EDIT, key, selectOptions, label, tooltip ) );
    }

    /**
     * Create a filtered drop-down-list with translated label and tooltip.
     * 
     * @param key The key of the property for client-server-communication and for the translation of label and
     *            tooltip.
     * @param selectOptions the name of a {@link UISelectOptions}-extension
     * @return the property.
     */
    @Nonnull
    public UIProperty filter( @Nonnull String key, @Nonnull String selectOptions ) {
        // The key is also the label key; the tooltip is looked up under key + ".tooltip".
        return filter( key, selectOptions, group.getTranslator().translate( key ),
                       group.getTranslator().translateOptional( key + ".tooltip" ) );
    }

    /**
     * Create a filtered drop-down-list.
     * 
     * @param key The key of the property for client-server-communication.
     * @param selectOptions the name of a {@link UISelectOptions}-extension
     * @param label The text of the label or {@code null} if not label should be written.
     * @param tooltip The tooltip or {@code null} if no tooltip shall be created.
     * @return the property.
     */
    @Nonnull
    public UIProperty filter( @Nonnull String key, @Nonnull String selectOptions, @Nullable String label,
            @Nullable String tooltip ) {
        // Same as edit except for TYPE_SELECT_FILTERED.
        return group.custom( new UISelectProperty( UIProperty.TYPE_SELECT_FILTERED, key, selectOptions, label,
                                                   tooltip ) );
    }
}
