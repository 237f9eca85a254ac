package com.inet.usersandgroups.api.ui.fields.values;

import javax.annotation.Nullable;

/**
 * The value of a field of the type link: the text that is shown and the address it links to.
 */
public class HyperlinkFieldValue extends FieldValue
{

    @Nullable
    private final String href;

    /**
     * Creates a new link field value.
     *
     * @param value the text of the link
     * @param href the address of the link
     */
    public HyperlinkFieldValue( @Nullable String value, @Nullable String href )
    {
        super( value );
        this.href = href;
    }

    /**
     * Get the address of the link.
     *
     * @return the address
     */
    @Nullable
    public String getHref()
    {
        return href;
    }
}
