package com.inet.lib.ui;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helps to create a label with or without styling.
 */
public class UILabelBuilder {

    /**
     * All labels built here go to this group, and its translator supplies text and tooltip keys.
     */
    private final UIGroup group;

    UILabelBuilder( @Nonnull UIGroup group ) {
        this.group = group;
    }

    /**
     * Create a text only UILabel with translated text.
     * <br>
     * The text will be the translated key and the tooltip the optional translation of the tooltip key.
     * 
     * @param key The key of the component for client-server-communication, text and tooltip.
     * @return the property.
     */
    @Nonnull
    public UILabelProperty text( @Nonnull String key ) {
        // Here the translated key becomes the text of the label, not its label slot. The tooltip
        // comes from key + ".tooltip".
        return text( key, group.getTranslator().translate( key ) );
    }

    /**
     * Create a text only UILabel with a translated tooltip.
     * 
     * @param key The key of the component for client-server-communication and tooltip.
     * @param text The text for the label.
     * @return the property.
     */
    @Nonnull
    public UILabelProperty text( @Nonnull String key, @Nullable String text ) {
        // A missing tooltip translation gives null, which means no tooltip.
        return text( key, text, group.getTranslator().translateOptional( key + ".tooltip" ) );
    }

    /**
     * Create a text only UILabel.
     * <br>
     * The component will have no label.
     * 
     * @param key The key of the component for client-server-communication.
     * @param text The text for the label.
     * @param tooltip The tooltip for the label.
     * @return the property.
     */
    @Nonnull
    public UILabelProperty text( @Nonnull String key, @Nullable String text, @Nullable String tooltip ) {
        // The arguments shift: the caller's text moves to the fourth position and the label slot
        // gets null, so only the text is shown, with no separate label.
        return text( key, null, tooltip, text );
    }

    /**
     * Create a text only UILabel.
     * 
     * @param key The key of the component for client-server-communication.
     * @param label The label for the label.
     * @param tooltip The tooltip for the label.
     * @param text The text for the label.
     * @return the property.
     */
    @Nonnull
    public UILabelProperty text( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nullable String text ) {
        // A null color selects the standard color, as opposed to the colored variants below.
        return group.custom( new UILabelProperty( UIProperty.TYPE_LABEL, key, label, tooltip, text, null ) );
    }

    /**
     * Create a success-like UILabel.
     * 
     * @param key The key of the component for client-server-communication.
     * @param label The label for the label.
     * @param tooltip The tooltip for the label.
     * @param text The text for the label.
     * @return the property.
     */
    @Nonnull
    public UILabelProperty success( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nullable String text ) {
        // success, warning and danger differ only in LabelColor, and all use TYPE_LABEL. PRIMARY
        // and MUTED have no builder method.
        return group.custom(
                new UILabelProperty( UIProperty.TYPE_LABEL, key, label, tooltip, text, UILabelProperty.LabelColor.SUCCESS ) );
    }

    /**
     * Create a warning-like UILabel.
     * 
     * @param key The key of the component for client-server-communication.
     * @param label The label for the label.
     * @param tooltip The tooltip for the label.
     * @param text The text for the label.
     * @return the property.
     */
    @Nonnull
    public UILabelProperty warning( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nullable String text ) {
        return group.custom(
                new UILabelProperty( UIProperty.TYPE_LABEL, key, label, tooltip, text, UILabelProperty.LabelColor.WARNING ) );
    }

    /**
     * Create a danger-like UILabel.
     * 
     * @param key The key of the component for client-server-communication.
     * @param label The label for the label.
     * @param tooltip The tooltip for the label.
     * @param text The text for the label.
     * @return the property.
     */
    @Nonnull
    public UILabelProperty danger( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nullable String text ) {
        return group.custom( new UILabelProperty( UIProperty.TYPE_LABEL, key, label, tooltip, text, UILabelProperty.LabelColor.DANGER ) );
    }
}
