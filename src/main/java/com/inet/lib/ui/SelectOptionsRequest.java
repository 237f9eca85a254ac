package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import javax.annotation.Nullable;

/**
 * A request of the client for one page of the options of a {@link UISelectOptions} extension.
 */
@JsonData
public class SelectOptionsRequest {

    /**
     * The text the option labels must contain, or {@code null} for all options.
     */
    @Nullable
    private String filter;

    /**
     * The index of the first option to return.
     */
    private int rangeFrom;

    /**
     * The maximum number of options to return.
     */
    private int rangeTo;

    /**
     * Returns the text the option labels must contain.
     *
     * @return the filter or {@code null} for all options
     */
    @Nullable
    public String getFilter() {
        return filter;
    }

    /**
     * Returns the index of the first option to return.
     *
     * @return the start index
     */
    public int getRangeFrom() {
        return rangeFrom;
    }

    /**
     * Returns the maximum number of options to return.
     *
     * @return the count
     */
    public int getRangeTo() {
        return rangeTo;
    }
}
