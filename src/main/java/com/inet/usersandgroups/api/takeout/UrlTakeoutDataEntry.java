package com.inet.usersandgroups.api.takeout;

import javax.annotation.Nullable;

/**
 * Implementation of a {@link TakeoutDataEntry} with {@link TakeoutDataType#url} and a string as data.
 */
public class UrlTakeoutDataEntry extends AbstractTakeoutDataEntry
{
    private String label;

    private final static TakeoutDataType type = TakeoutDataType.url;

    private String[] data;

    /**
     * Per the constructor doc, true means the href already contains a host, and false means it is
     * relative to the start page. It is read through isAbsolut.
     */
    private boolean absolute;

    /**
     * Creates a new UrlTakeoutDataEntry
     *
     * @param label the label
     * @param data the text
     * @param absolute if the href link contains already a complete hostname, or startpage otherwise
     */
    public UrlTakeoutDataEntry( @Nullable String label, boolean absolute, @Nullable String... data )
    {
        this.label = label;
        this.absolute = absolute;
        // The varargs array is kept by reference, as in TextTakeoutDataEntry; passing no values
        // gives an empty array.
        this.data = data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        return label;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getData()
    {
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TakeoutDataType getType()
    {
        return type;
    }

    /**
     * Gets the flag if the href link is absolute or not
     * @return boolean True if absolute, false if not absolute
     */
    public boolean isAbsolut()
    {
        return absolute;
    }
}
