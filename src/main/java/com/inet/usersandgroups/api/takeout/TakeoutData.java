package com.inet.usersandgroups.api.takeout;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data class for a takeout field panel tab, has a display name with an optional icon, and a summary of all fields.
 */
public class TakeoutData
{

    private String displayName;

    private String iconUrl;

    private List<TakeoutDataEntry> summary;

    /**
     * Higher values sort the tab further to the front. LoginsTakeoutDataProvider passes 41,
     * matching its own getPriority.
     */
    private int priority;

    /**
     * Creates a new Tab with the given display name, and no icon.
     *
     * @param displayName the tabs name
     * @param summary of all fields
     */
    public TakeoutData( @Nonnull String displayName, @Nonnull List<TakeoutDataEntry> summary )
    {
        // Constructors without a priority use Integer.MAX_VALUE, which by the priority rule places
        // the tab towards the front.
        this( displayName, null, summary, Integer.MAX_VALUE );
    }

    /**
     * Creates a new Tab with the given display name, and no icon.
     *
     * @param displayName the tabs name
     * @param summary of all fields
     * @param priority priority of the Tab
     */
    public TakeoutData( @Nonnull String displayName, @Nonnull List<TakeoutDataEntry> summary, int priority )
    {
        this( displayName, null, summary, priority );
    }

    /**
     * Creates a new Tab with the given display name, and the given icon, or none if it is null.
     *
     * @param displayName the tabs name
     * @param iconUrl the tabs icon
     * @param summary of all fields
     */
    public TakeoutData( @Nonnull String displayName, @Nullable String iconUrl, @Nonnull List<TakeoutDataEntry> summary )
    {
        this( displayName, iconUrl, summary, Integer.MAX_VALUE );
    }

    /**
     * Creates a new Tab with the given display name, and the given icon, or none if it is null.
     *
     * @param displayName the tabs name
     * @param iconUrl the tabs icon
     * @param summary of all fields
     * @param priority priority of the Tab
     */
    public TakeoutData( @Nonnull String displayName, @Nullable String iconUrl, @Nonnull List<TakeoutDataEntry> summary, int priority )
    {
        this.displayName = displayName;
        this.iconUrl = iconUrl;
        // The list is kept by reference, not copied, so later changes made by the caller show up
        // in getSummary.
        this.summary = summary;
        this.priority = priority;
    }

    /**
     * Get the display name of this tab.
     *
     * @return the name
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Get the icon of this tab.
     *
     * @return the icon or null if there is none
     */
    public String getIconUrl()
    {
        return iconUrl;
    }

    /**
     * get the summary of this tab
     *
     * @return the summary
     */
    public List<TakeoutDataEntry> getSummary()
    {
        // Returns the stored list itself, so adding to it changes this tab's content.
        return summary;
    }

    /**
     * @return the tabs priority; tabs with a higher priority will appear further towards the front than tabs with a lower priority
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * Set the priority of this Tab, tabs with a higher priority will be placed more to the front than tabs with a lower priority
     * 
     * @param priority the tabs priority
     */
    public void setPriority( int priority )
    {
        this.priority = priority;
    }

}
