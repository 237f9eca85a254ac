package com.inet.lib.ui;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.plugin.NamedExtension;

import javax.annotation.Nonnull;

/**
 * The extension point for get select values.
 */
public interface UISelectOptions extends NamedExtension {

    /**
     * Convert a value as it may be provided by the client to a {@link SelectOption}.
     *
     * @param value the value to convert
     * @return a resolved value of {@code value}
     */
    public SelectOption convertValue( Object value );

    /**
     * Returns the select values for the given request.
     * 
     * @param request the request for the values
     * @return all possible select-values
     */
    @Nonnull
    public SelectOptionResult getSelectValues( @Nonnull SelectOptionsRequest request );
}
