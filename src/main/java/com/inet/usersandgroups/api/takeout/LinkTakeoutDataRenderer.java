/*
 * Renders a link field as readable text. For hyperlink values it combines the display text with
 * the target address, and any other field value is passed through unchanged.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.ui.fields.values.HyperlinkFieldValue;

import java.util.Objects;

/**
 * {@link TakeoutDataRenderer} for the FieldType "Link".
 */
public class LinkTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "fieldtype_link";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String render( FieldValue fieldValue )
    {
        if( fieldValue instanceof HyperlinkFieldValue )
        {
            HyperlinkFieldValue hyperlinkFieldValue = (HyperlinkFieldValue)fieldValue;
            String text = hyperlinkFieldValue.getValue();
            String url = hyperlinkFieldValue.getHref();
            // Identical text and address are shown once. Objects.equals also treats two nulls as
            // equal, and in that case null is returned.
            if( Objects.equals( text, url ) )
            {
                return url;
            }
            else if( !StringFunctions.isEmpty( text ) )
            {
                // For example, text "Docs" with address "/docs" renders as "Docs (/docs)".
                return text + " (" + url + ")";
            }
            else
            {
                // An empty or null display text leaves only the address.
                return url;
            }
        }
        return fieldValue.getValue();
    }

}
