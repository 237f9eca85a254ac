package com.inet.field;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

/**
 * Represents a single select option which can be displayed to the used in a select box.
 */
@JsonData
public class SelectOption
{

    private String value;//the value will be sent back to the server upon selection

    private String label;//the label will be displayed to the user
    
    private String iconKey;//the icon as key
    
    /**
     * Fields not set by the chosen constructor keep Java defaults: level 0, disabled and header
     * false, iconKey and path null.
     */
    private int level;
    
    private boolean disabled;
    
    private boolean header;
    
    private String path;


    /**
     * Leaves every field at its default for the mapper to fill.
     */
    protected SelectOption()
    {
        //for rest basemapper
    }
    
    /**
     * Create a new SelectOption.
     *
     * @param value the value which will be stored in the database
     * @param label the label which will be displayed to the user
     * @param iconKey the key of the icon
     * @param path the path of the folder
     * @param level the level of depth within folders
     * @param header if this option is a header 
     */
    public SelectOption( String value, String label, String iconKey, int level, boolean header, boolean disabled, String path )
    {
        // Delegates first, so path is the only field set here.
        this(value, label, iconKey, level, header, disabled);
        this.path = path;
    }
    
    /**
     * Create a new SelectOption.
     *
     * @param value the value which will be stored in the database
     * @param label the label which will be displayed to the user
     * @param iconKey the key of the icon
     * @param level the level of depth within folders
     * @param header if this option is a header 
     */
    public SelectOption( String value, String label, String iconKey, int level, boolean header, boolean disabled )
    {
        // header and disabled are independent flags, so a header is not made disabled by this
        // constructor.
        this.value = value;
        this.label = label;
        this.iconKey = iconKey;
        this.level = level;
        this.header = header;
        this.disabled = disabled;
    }
    
    /**
     * Create a new SelectOption.
     *
     * @param value the value which will be stored in the database
     * @param label the label which will be displayed to the user
     * @param iconKey the key of the icon
     * @param level the level of depth within folders
     */
    public SelectOption( String value, String label, String iconKey, int level )
    {
        this.value = value;
        this.label = label;
        this.iconKey = iconKey;
        this.level = level;
    }

    /**
     * Create a new SelectOption.
     *
     * @param value the value which will be stored in the database
     * @param label the label which will be displayed to the user
     * @param iconKey the key of the icon
     */
    public SelectOption( String value, String label, String iconKey )
    {
        this.value = value;
        this.label = label;
        this.iconKey = iconKey;
    }

    /**
     * Create a new SelectOption.
     *
     * @param value the value which will be stored in the database
     * @param label the label which will be displayed to the user
     */
    public SelectOption( String value, String label )
    {
        this.value = value;
        this.label = label;
    }

    /**
    * Returns the localized label
    */
    public String getLabel()
    {
        return label;
    }

    /**
    * Returns the value of the select box.
    */
    public String getValue()
    {
        return value;
    }
    
    /**
    * Returns the icon.
    */
    public String getIcon()
    {
        // Returns the stored iconKey, a key naming the icon.
        return iconKey;
    }
    
    /**
     * Set the icon.
     *
     * @param iconKey icon as string
     */
    public void setIconKey( String iconKey )
    {
        this.iconKey = iconKey;
    }

    /**
    * @return the visual depth of the option (starting with 0)
    */
    public int getLevel()
    {
        return level;
    }

    /**
    * @return true if the option can not be used and is just a label
    */
    public boolean isDisabled()
    {
        return disabled;
    }

    /**
    * @return true if the option is a group heading for other options
    */
    public boolean isHeader()
    {
        return header;
    }
    
    /**
     * Get a {@code LocalizedKey} from this select option.
     * 
     * @return The localized key
     */
    public LocalizedKey asLocalizedKey()
    {
        return new LocalizedKey(value, label);
    }
    
    /**
     * @return the path
     */
    public String getPath()
    {
        return path;
    }
}
