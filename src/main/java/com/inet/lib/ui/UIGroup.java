package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A group of UI properties sent to the client. The builders reached through this group add their properties to it
 * and translate the keys with its {@link UITranslator}.
 */
@JsonData
public class UIGroup {

    /**
     * Translates the keys of the properties built for this group.
     */
    @Nonnull
    private final transient UITranslator translator;

    /**
     * The properties in the order they were added.
     */
    @Nonnull
    private final List<UIProperty> properties = new ArrayList<>();

    /**
     * Create an empty group.
     *
     * @param translator translates the keys of the properties built for this group
     */
    public UIGroup( @Nonnull UITranslator translator ) {
        this.translator = translator;
    }

    /**
     * Returns the translator of this group.
     *
     * @return the translator
     */
    @Nonnull
    public UITranslator getTranslator() {
        return translator;
    }

    /**
     * Add a property to this group.
     *
     * @param <T> the type of the property
     * @param property the property to add
     * @return the added property
     */
    @Nonnull
    public <T extends UIProperty> T custom( @Nonnull T property ) {
        properties.add( property );
        return property;
    }

    /**
     * Returns a builder for inputs that adds to this group.
     *
     * @return the builder
     */
    @Nonnull
    public UIInputBuilder input() {
        return new UIInputBuilder( this );
    }

    /**
     * Returns a builder for labels that adds to this group.
     *
     * @return the builder
     */
    @Nonnull
    public UILabelBuilder label() {
        return new UILabelBuilder( this );
    }

    /**
     * Returns a builder for links that adds to this group.
     *
     * @return the builder
     */
    @Nonnull
    public UILinkBuilder link() {
        return new UILinkBuilder( this );
    }

    /**
     * Returns a builder for radio buttons that adds to this group.
     *
     * @return the builder
     */
    @Nonnull
    public UIRadiobuttonBuilder radiobutton() {
        return new UIRadiobuttonBuilder( this );
    }

    /**
     * Returns a builder for selections that adds to this group.
     *
     * @return the builder
     */
    @Nonnull
    public UISelectBuilder select() {
        return new UISelectBuilder( this );
    }
}
