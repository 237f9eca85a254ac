/*
 * Renders an integer field by parsing and reprinting it, so the output is the plain decimal form
 * of the number, or null when the value is empty or not a valid int.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * {@link TakeoutDataRenderer} for the FieldType "Integer".
 */
public class IntegerTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "fieldtype_integer";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String render( FieldValue fieldValue )
    {
        try
        {
            if( StringFunctions.isEmpty( fieldValue.getValue() ) )
            {
                return null;
            }
            // Reprinting normalizes the text, so "+007" becomes "7". Values outside the int range,
            // such as "3000000000", throw and yield null.
            return Integer.toString( Integer.parseInt( fieldValue.getValue() ) );
        }
        catch( NumberFormatException e )
        {
            // ignore
        }
        return null;
    }

}
