package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.JsonData;

/**
 * Display data represeted to the user who wants a takeout from the user account. Data is stored in different ordering
 * positions to allow a sorting of the data.
 */
public interface TakeoutDataEntry
{

    /**
     * Get the human readable identification of these data.
     * 
     * @return the label
     */
    public String getLabel();

    /**
     * Get human readable data.
     * 
     * @return the data to display
     */
    public Object[] getData();

    /**
     * Get the type of these data.
     * 
     * @return the data type
     */
    public TakeoutDataType getType();

    /**
     * @return the tabs priority; TakeoutDataEntries with a higher priority will appear further towards the front (top) than Tabs with a lower priority
     */
    public int getPriority();

    /**
     * Data types for takeout values
     */
    @JsonData
    public static enum TakeoutDataType
    {
        /**
         * TextTakeoutDataEntry, UrlTakeoutDataEntry and TableHeaderTakeoutDataEntry fix their type
         * to text, url and tableheader. The names travel to the client as JSON.
         */
        text, zip, image, url, tableheader;
    }

}
