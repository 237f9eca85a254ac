package com.inet.usersandgroups.api.takeout;

import com.inet.plugin.NamedExtension;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renders the value of a field into the text of a takeout. Renderers are registered as extensions; the extension name
 * is the name of the field type whose values the renderer renders, e.g. "fieldtype_date".
 */
public interface TakeoutDataRenderer extends NamedExtension
{

    /**
     * Render the value of a field of this renderer's field type.
     *
     * @param fieldValue the value of the field
     * @return the human readable text, null if there is nothing to show
     */
    @Nullable
    public String render( @Nonnull FieldValue fieldValue );

}
