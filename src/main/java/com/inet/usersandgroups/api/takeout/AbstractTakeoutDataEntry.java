package com.inet.usersandgroups.api.takeout;

/**
 * Base for concrete entries. Label, data and type are null here, so subclasses override them; the
 * priority is stored and set here.
 */
public class AbstractTakeoutDataEntry implements TakeoutDataEntry
{
    /**
     * Entries whose priority is never set keep the maximum, which by the setter's rule places them
     * top-most.
     */
    private int priority = Integer.MAX_VALUE;


    /**
     * @see com.inet.usersandgroups.api.takeout.TakeoutDataEntry#getLabel()
     */
    @Override
    public String getLabel()
    {
        return null;
    }

    /**
     * @see com.inet.usersandgroups.api.takeout.TakeoutDataEntry#getData()
     */
    @Override
    public Object[] getData()
    {
        return null;
    }

    /**
     * @see com.inet.usersandgroups.api.takeout.TakeoutDataEntry#getType()
     */
    @Override
    public TakeoutDataType getType()
    {
        return null;
    }

    /**
     * @see com.inet.usersandgroups.api.takeout.TakeoutDataEntry#getPriority()
     */
    @Override
    public int getPriority()
    {
        return priority;
    }

    /**
     * Set the sort priority of this entry. Higher values will be placed on top. Default value is
     * {@link Integer#MAX_VALUE}.
     * 
     * @param prio sort priority of this entry
     */
    public void setPriority(int prio)
    {
        this.priority = prio;
    }
}
