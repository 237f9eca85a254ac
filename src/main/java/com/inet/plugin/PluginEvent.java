package com.inet.plugin;

/**
 * Event for plugin notifications.
 * 
 */
public class PluginEvent {

    /**
     * The ID of the plugin affected by this event.
     */
    private final String pluginID;

    /**
     * Create a new PluginEvent.
     * 
     * @param pluginID ID of the plugin, that is affected by this event.
     */
    PluginEvent(String pluginID) {
        // Package-private, so only code in this package creates events. The ID is stored as given,
        // without a null check.
        super();
        this.pluginID = pluginID;
    }

    /**
     * Getter for the pluginID encapsulated by this event.
     * 
     * @return <CODE>String</CODE> pluginID
     */
    public String getPluginID() {
        return pluginID;
    }
}
