package com.inet.lib.ui;

import com.inet.annotations.JsonData;
import com.inet.plugin.ServerPluginManager;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Property for a search input field with a placeholder string and additional auto-complete functionality.
 */
@JsonData
public class UISearchProperty extends UIPlaceholderProperty {

    /**
     * Key of the {@link UISearchSuggestions} as identifier
     */
    @Nonnull
    private String suggestionsKey;

    /**
     * All available search-tags. It will be used as local storage for the auto-complete functionality
     */
    @Nonnull
    private Set<String> availableTags;

    /**
     * @param key the key of the property for client-server-communication
     * @param label the text of the label or {@code null} if not label should be written
     * @param tooltip the tooltip or {@code null} if no tooltip shall be created
     * @param placeholder the placeholder for the input field
     * @param suggestionsKey The key of an {@link UISearchSuggestions}.
     */
    public UISearchProperty( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nullable String placeholder, @Nonnull String suggestionsKey ) {
        // The type is fixed to TYPE_INPUT_SEARCH, so callers cannot pass another one.
        super( TYPE_INPUT_SEARCH, key, label, tooltip, placeholder );
        this.suggestionsKey = suggestionsKey;
        // The extension is looked up by name at construction time, so it must be registered when
        // the property is built.
        UISearchSuggestions suggestions = ServerPluginManager.getInstance()
                                                             .getSingleInstanceByName( UISearchSuggestions.class,
                                                                                       suggestionsKey, false );
        // The returned set is stored as is; whether it reflects later changes depends on the
        // extension.
        availableTags = suggestions.getAvailableTags();
    }

}
