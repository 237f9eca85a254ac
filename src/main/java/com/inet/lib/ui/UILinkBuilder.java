package com.inet.lib.ui;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helps in creating a label, which shows a url. The URL got clickable and makes it possible to navigate to the URL.
 */
public class UILinkBuilder {

    private final UIGroup group;

    UILinkBuilder( @Nonnull UIGroup group ) {
        this.group = group;
    }

    /**
     * Create a text only UILabel with a url as text which got clickable.
     * <br>
     * The label will be filled with the translated key and the tooltip with the optional translation of the tooltip key.
     * 
     * @param key The key of the component for client-server-communication, label and tooltip.
     * @param href The URL, which should be navigated to if the component gets clicked.
     * @return the property.
     */
    @Nonnull
    public UILinkProperty url( @Nonnull String key, @Nullable String href ) {
        // The key supplies both the label key and the tooltip key. href is not translated and may
        // be null.
        return url( key, group.getTranslator().translate( key ), group.getTranslator().translateOptional( key + ".tooltip" ),
                href );
    }

    /**
     * Create a text only UILabel with a url as text which got clickable.
     * <br>
     * The tooltip will be filled with the optional translation of the tooltip key.
     * 
     * @param key The key of the component for client-server-communication and tooltip.
     * @param label The label for the label.
     * @param href The URL, which should be navigated to if the component gets clicked.
     * @return the property.
     */
    @Nonnull
    public UILinkProperty url( @Nonnull String key, @Nullable String label, @Nullable String href ) {
        // The tooltip comes from key + ".tooltip"; a missing translation gives null.
        return url( key, label, group.getTranslator().translateOptional( key + ".tooltip" ), href );
    }

    /**
     * Create a text only UILabel with a url as text which got clickable.
     * 
     * @param key The key of the component for client-server-communication.
     * @param label The label for the label.
     * @param tooltip The tooltip for the label.
     * @param href The URL, which should be navigated to if the component gets clicked.
     * @return the property.
     */
    @Nonnull
    public UILinkProperty url( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nullable String href ) {
        // With no separate text, the URL itself is displayed: href is passed as both the link
        // target and the text.
        return url( key, label, tooltip, href, href );
    }

    /**
     * Create a text only UILabel with a text which got clickable.
     * 
     * @param key The key of the component for client-server-communication.
     * @param label The label for the label.
     * @param tooltip The tooltip for the label.
     * @param href The URL, which should be navigated to if the component gets clicked.
     * @param text The text to display including html-tags.
     * @return the property.
     */
    @Nonnull
    public UILinkProperty url( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nullable String href, @Nullable String text ) {
        // The constructor takes text before href, the reverse of this method's parameter order.
        // Swapping them would show the target as the text.
        return group.custom( new UILinkProperty( UIProperty.TYPE_LINK, key, label, tooltip, text, href ) );
    }
}
