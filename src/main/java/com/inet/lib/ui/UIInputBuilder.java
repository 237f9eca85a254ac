package com.inet.lib.ui;

import com.inet.config.structure.model.UnitConfigProperty;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helps to create properties for the input of values
 */
public class UIInputBuilder {

    /**
     * Every property built here is handed to this group, and the group's translator resolves all
     * label, tooltip and placeholder keys.
     */
    private final UIGroup group;

    /**
     * Package-private, so builders are only created inside this package, each bound to one group.
     */
    UIInputBuilder( UIGroup group ) {
        this.group = group;
    }

    /**
     * Create a text property with automatic translation of label, tooltip and placeholder keys
     * 
     * @param key The key of the property for client-server-communication and the key for the translated label.
     * @return the property.
     */
    @Nonnull
    public UIProperty text( @Nonnull String key ) {
        // The key doubles as the label key. Per the UITranslator contract, translate returns the
        // key itself when no text exists, so the label is never null on this path. To omit the
        // label, pass null to the two-argument overload.
        return text( key, group.getTranslator().translate( key ) );
    }

    /**
     * Create a text property with automatic translation of tooltip and placeholder keys
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @return the property.
     */
    @Nonnull
    public UIProperty text( @Nonnull String key, @Nullable String label ) {
        // The tooltip key is derived by suffix: key "name" looks up "name.tooltip".
        // translateOptional yields null when the key is absent, which means no tooltip.
        return text( key, label, group.getTranslator().translateOptional( key + ".tooltip" ) );
    }

    /**
     * Create a text property with automatic translation or placeholder keys
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @param tooltip The tooltip or {@code null} if no tooltip shall be created.
     * @return the property.
     */
    @Nonnull
    public UIProperty text( @Nonnull String key, @Nullable String label, @Nullable String tooltip ) {
        // The placeholder uses the same suffix scheme, "name.placeholder". A missing translation
        // gives null, so no placeholder text is shown.
        return text( key, label, tooltip, group.getTranslator().translateOptional( key + ".placeholder" ) );
    }

    /**
     * Create a text property without translation of the keys
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @param tooltip The tooltip or {@code null} if no tooltip shall be created.
     * @param placeholder The text written inside the input field when it is empty or {@code null} if no such text
     *            exists.
     * @return the property.
     */
    @Nonnull
    public UIProperty text( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nullable String placeholder ) {
        // This is the end of the text chain: every value is used as given and nothing is
        // translated here. The new property goes to the group, and the group's return value is
        // handed back.
        return group.custom( new UIPlaceholderProperty( UIProperty.TYPE_INPUT_TEXT, key, label, tooltip, placeholder ) );
    }

    /**
     * Create a multi-line-text property with automatic translation of label, tooltip and placeholder keys
     * 
     * @param key The key of the property for client-server-communication and the key for the translated label.
     * @return the property.
     */
    @Nonnull
    public UIProperty multiline( @Nonnull String key ) {
        // Same translation chain as text(...); only the type constant at the end of the chain
        // differs.
        return multiline( key, group.getTranslator().translate( key ) );
    }

    /**
     * Create a multi-line-text property with automatic translation of tooltip and placeholder keys
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @return the property.
     */
    @Nonnull
    public UIProperty multiline( @Nonnull String key, @Nullable String label ) {
        // Looks up key + ".tooltip"; null if absent.
        return multiline( key, label, group.getTranslator().translateOptional( key + ".tooltip" ) );
    }

    /**
     * Create a multi-line-text property with automatic translation or placeholder keys
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @param tooltip The tooltip or {@code null} if no tooltip shall be created.
     * @return the property.
     */
    @Nonnull
    public UIProperty multiline( @Nonnull String key, @Nullable String label, @Nullable String tooltip ) {
        // Looks up key + ".placeholder"; null if absent.
        return multiline( key, label, tooltip, group.getTranslator().translateOptional( key + ".placeholder" ) );
    }

    /**
     * Create a multi-line-text property without translation of the keys
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @param tooltip The tooltip or {@code null} if no tooltip shall be created.
     * @param placeholder The text written inside the input field when it is empty or {@code null} if no such text
     *            exists.
     * @return the property.
     */
    @Nonnull
    public UIProperty multiline( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nullable String placeholder ) {
        // Multi-line input uses the same UIPlaceholderProperty class as single-line text; only
        // TYPE_INPUT_MULTILINE tells them apart.
        return group.custom( new UIPlaceholderProperty( UIProperty.TYPE_INPUT_MULTILINE, key, label, tooltip,
                placeholder ) );
    }

    /**
     * Create a password property with automatic translation of label, tooltip and placeholder keys
     * 
     * @param key The key of the property for client-server-communication and the key for the translated label.
     * @return the property.
     */
    @Nonnull
    public UIProperty password( @Nonnull String key ) {
        // The key is also the label key; an untranslated key becomes the label itself.
        return password( key, group.getTranslator().translate( key ) );
    }

    /**
     * Create a password property with automatic translation of tooltip and placeholder keys
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @return the property.
     */
    @Nonnull
    public UIProperty password( @Nonnull String key, @Nullable String label ) {
        // Looks up key + ".tooltip"; null if absent.
        return password( key, label, group.getTranslator().translateOptional( key + ".tooltip" ) );
    }

    /**
     * Create a password property with automatic translation or placeholder keys
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @param tooltip The tooltip or {@code null} if no tooltip shall be created.
     * @return the property.
     */
    @Nonnull
    public UIProperty password( @Nonnull String key, @Nullable String label, @Nullable String tooltip ) {
        // Looks up key + ".placeholder"; null if absent.
        return password( key, label, tooltip, group.getTranslator().translateOptional( key + ".placeholder" ) );
    }

    /**
     * Create a password property without translation of the keys
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @param tooltip The tooltip or {@code null} if no tooltip shall be created.
     * @param placeholder The text written inside the input field when it is empty or {@code null} if no such text
     *            exists.
     * @return the property.
     */
    @Nonnull
    public UIProperty password( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nullable String placeholder ) {
        // Uses the UIPasswordProperty subclass instead of UIPlaceholderProperty. It adds no
        // fields, so the Java class and TYPE_INPUT_PASSWORD are what mark a password input.
        return group.custom(
                new UIPasswordProperty( UIProperty.TYPE_INPUT_PASSWORD, key, label, tooltip, placeholder ) );
    }

    /**
     * Create a fixed-number property with automatic translation of label, tooltip and placeholder keys
     * 
     * @param key The key of the property for client-server-communication and the key for the translated label.
     * @return the property.
     */
    @Nonnull
    public UIProperty fixedNumber( @Nonnull String key ) {
        // The key is also the label key; an untranslated key becomes the label itself.
        return fixedNumber( key, group.getTranslator().translate( key ) );
    }

    /**
     * Create a fixed-number property with automatic translation of tooltip and placeholder keys
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @return the property.
     */
    @Nonnull
    public UIProperty fixedNumber( @Nonnull String key, @Nullable String label ) {
        // Looks up key + ".tooltip"; null if absent.
        return fixedNumber( key, label, group.getTranslator().translateOptional( key + ".tooltip" ) );
    }

    /**
     * Create a fixed-number property with automatic translation or placeholder keys
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @param tooltip The tooltip or {@code null} if no tooltip shall be created.
     * @return the property.
     */
    @Nonnull
    public UIProperty fixedNumber( @Nonnull String key, @Nullable String label, @Nullable String tooltip ) {
        // Looks up key + ".placeholder"; null if absent.
        return fixedNumber( key, label, tooltip, group.getTranslator().translateOptional( key + ".placeholder" ) );
    }

    /**
     * Create a fixed-number property without translation of the keys
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @param tooltip The tooltip or {@code null} if no tooltip shall be created.
     * @param placeholder The text written inside the input field when it is empty or {@code null} if no such text
     *            exists.
     * @return the property.
     */
    @Nonnull
    public UIProperty fixedNumber( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nullable String placeholder ) {
        // Shares UIPlaceholderProperty with text input; only TYPE_INPUT_FIXED_NUMBER separates it
        // from a plain text field.
        return group.custom( new UIPlaceholderProperty( UIProperty.TYPE_INPUT_FIXED_NUMBER, key, label, tooltip,
                placeholder ) );
    }

    /**
     * Create a float-number property with automatic translation of label, tooltip and placeholder keys
     * 
     * @param key The key of the property for client-server-communication and the key for the translated label.
     * @return the property.
     */
    @Nonnull
    public UIProperty floatNumber( @Nonnull String key ) {
        // The key is also the label key; an untranslated key becomes the label itself.
        return floatNumber( key, group.getTranslator().translate( key ) );
    }

    /**
     * Create a float-number property with automatic translation of tooltip and placeholder keys
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @return the property.
     */
    @Nonnull
    public UIProperty floatNumber( @Nonnull String key, @Nullable String label ) {
        // Looks up key + ".tooltip"; null if absent.
        return floatNumber( key, label, group.getTranslator().translateOptional( key + ".tooltip" ) );
    }

    /**
     * Create a float-number property with automatic translation or placeholder keys
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @param tooltip The tooltip or {@code null} if no tooltip shall be created.
     * @return the property.
     */
    @Nonnull
    public UIProperty floatNumber( @Nonnull String key, @Nullable String label, @Nullable String tooltip ) {
        // Looks up key + ".placeholder"; null if absent.
        return floatNumber( key, label, tooltip, group.getTranslator().translateOptional( key + ".placeholder" ) );
    }

    /**
     * Create a float-number property without translation of the keys
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @param tooltip The tooltip or {@code null} if no tooltip shall be created.
     * @param placeholder The text written inside the input field when it is empty or {@code null} if no such text
     *            exists.
     * @return the property.
     */
    @Nonnull
    public UIProperty floatNumber( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nullable String placeholder ) {
        // Differs from fixedNumber only by TYPE_INPUT_FLOAT_NUMBER.
        return group.custom( new UIPlaceholderProperty( UIProperty.TYPE_INPUT_FLOAT_NUMBER, key, label, tooltip,
                placeholder ) );
    }

    /**
     * Create a number property with a {@link UnitConfigProperty.Unit}-list and with translated label, tooltip and
     * placeholder.
     * 
     * @param key The key of the property for client-server-communication.
     * @param units The units to add.
     * @return the property.
     */
    @Nonnull
    public UIProperty unitNumber( @Nonnull String key, @Nonnull List<UnitConfigProperty.Unit> units ) {
        // Resolves label, tooltip and placeholder in one step instead of going through an overload
        // per value. The units are passed on untouched.
        return unitNumber( key, group.getTranslator().translate( key ),
                group.getTranslator().translateOptional( key + ".tooltip" ),
                group.getTranslator().translateOptional( key + ".placeholder" ), units );
    }

    /**
     * Create a number property with a {@link UnitConfigProperty.Unit}-list.
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @param tooltip The tooltip or {@code null} if no tooltip shall be created.
     * @param placeholder The text written inside the input field when it is empty or {@code null} if no such text
     *            exists.
     * @param units The units to add.
     * @return the property.
     */
    @Nonnull
    public UIProperty unitNumber( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nullable String placeholder, @Nonnull List<UnitConfigProperty.Unit> units ) {
        // Passes false for preferWholeNumbers. The UIUnitsProperty constructor without the flag
        // uses true, so the two entry points have different defaults.
        return unitNumber( key, label, tooltip, placeholder, units, false );
    }

    /**
     * Create a number property with a {@link UnitConfigProperty.Unit}-list.
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @param tooltip The tooltip or {@code null} if no tooltip shall be created.
     * @param placeholder The text written inside the input field when it is empty or {@code null} if no such text
     *            exists.
     * @param units The units to add.
     * @param preferWholeNumbers If set to {@code true} whole numbers are preferred if possible.
     * @return the property.
     */
    @Nonnull
    public UIProperty unitNumber( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nullable String placeholder, @Nonnull List<UnitConfigProperty.Unit> units, boolean preferWholeNumbers ) {
        // The units list is handed over as is, and the property keeps that same reference.
        return group.custom( new UIUnitsProperty( UIProperty.TYPE_INPUT_UNIT, key, label, tooltip, placeholder, units,
                preferWholeNumbers ) );
    }

    /**
     * Create a search-property. The label, tooltip and placeholder will be translated.
     * 
     * @param key The key of the property for client-server-communication.
     * @param suggestionsKey The key of the suggestions for client-server-communication.
     * @return the property.
     */
    @Nonnull
    public UIProperty search( @Nonnull String key, @Nonnull String suggestionsKey ) {
        // Only label, tooltip and placeholder are translated. suggestionsKey is not translated
        // because it names a UISearchSuggestions extension.
        return search( key, group.getTranslator().translate( key ),
                group.getTranslator().translateOptional( key + ".tooltip" ),
                group.getTranslator().translateOptional( key + ".placeholder" ), suggestionsKey );
    }

    /**
     * Create a search-property.
     * 
     * @param key The key of the property for client-server-communication.
     * @param label The text of the label or {@code null} if not label should be written.
     * @param tooltip The tooltip or {@code null} if no tooltip shall be created.
     * @param placeholder The text written inside the input field when it is empty or {@code null} if no such text
     *            exists.
     * @param suggestionsKey The key of the suggestions for client-server-communication.
     * @return the property.
     */
    @Nonnull
    public UIProperty search( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nullable String placeholder, @Nonnull String suggestionsKey ) {
        // The UISearchProperty constructor resolves suggestionsKey through the plugin manager
        // right away, so the extension must be registered before this call. The type is fixed
        // inside that class and is not passed here.
        return group.custom( new UISearchProperty( key, label, tooltip, placeholder, suggestionsKey ) );
    }

}
