package com.inet.usersandgroups.api.takeout;

/**
 * Implementation of a {@link TakeoutDataEntry} with {@link TakeoutDataType#tableheader} and a simple string as data.
 */
public class TableHeaderTakeoutDataEntry extends AbstractTakeoutDataEntry
{
    private String label;

    /**
     * Fixed for every instance; this is what separates a header from a text entry.
     */
    private final static TakeoutDataType type = TakeoutDataType.tableheader;

    private String[] data;

    /**
     * Creates a new TableHeaderTakeoutDataEntry
     *
     * @param label the label
     * @param data the text
     */
    public TableHeaderTakeoutDataEntry( String label, String data )
    {
        this.label = label;
        // Always holds exactly one element, which is null when data is null. getData returns this
        // same array.
        this.data = new String[]{ data };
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
