package com.inet.field;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * One page of select options together with the number of all matching options.
 */
@JsonData
public class SelectOptionResult
{

    private int                totalCount;

    private List<SelectOption> options;

    /**
     * Create a result.
     *
     * @param totalCount the number of all matching options, not only of this page
     * @param options the options of this page
     */
    public SelectOptionResult( int totalCount, @Nonnull List<SelectOption> options )
    {
        this.totalCount = totalCount;
        this.options = options;
    }
}
