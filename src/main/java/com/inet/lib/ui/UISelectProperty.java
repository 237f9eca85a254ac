package com.inet.lib.ui;

import com.inet.annotations.JsonData;
import com.inet.plugin.ServerPluginManager;

import javax.annotation.Nonnull;

/**
 * Property for a selecting a value out of offered values with possible auto-completing input field
 */
@JsonData
public class UISelectProperty extends UIProperty {

    /**
     * Name of the {@link UISelectOptions} as identifier
     */
    @Nonnull
    private String selectOptions;

    /**
     * @param type as {@link UIProperty#TYPE_SELECT_FILTERED} or {@link UIProperty#TYPE_SELECT_EDIT}
     * @param key the key of the property for client-server-communication
     * @param selectOptions the key of the plugin for getting the select options.
     * @param label the text of the label or {@code null} if not label should be written
     * @param tooltip the tooltip or {@code null} if no tooltip shall be created
     */
    public UISelectProperty( @Nonnull String type, @Nonnull String key, @Nonnull String selectOptions, String label,
            String tooltip ) {
        super( type, key, label, tooltip );
        // Only the extension's name is stored, not the extension itself.
        this.selectOptions = selectOptions;
        // This check runs only with assertions enabled. Without them the name is stored without
        // any lookup, whereas UISearchProperty always resolves its extension.
        assert ServerPluginManager.getInstance()
                                  .getSingleInstanceByName( UISelectOptions.class, selectOptions, false ) != null;
    }

    /**
     * Returns Name of the {@link UISelectOptions} extensions.
     * 
     * @return the name of the registered {@link UISelectOptions} extension.
     */
    @Nonnull
    public String getSelectOptionsName() {
        // This is the name of the extension, not the extension; callers must look it up
        // themselves.
        return selectOptions;
    }
}
