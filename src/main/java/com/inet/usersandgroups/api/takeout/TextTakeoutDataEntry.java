package com.inet.usersandgroups.api.takeout;

import javax.annotation.Nullable;

/**
 * Implementation of a {@link TakeoutDataEntry} with {@link TakeoutDataType#text} and a simple string as data.
 */
public class TextTakeoutDataEntry extends AbstractTakeoutDataEntry
{
    private String label;

    private final static TakeoutDataType type = TakeoutDataType.text;

    private String[] data;

    /**
     * Creates a new TextTakeoutDataEntry
     *
     * @param label the label
     * @param data the text
     */
    public TextTakeoutDataEntry( @Nullable String label, @Nullable String... data )
    {
        this.label = label;
        // The varargs array is kept by reference. Passing no values gives an empty array, an
        // explicit null array stays null, and getData returns the array unchanged.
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
}
