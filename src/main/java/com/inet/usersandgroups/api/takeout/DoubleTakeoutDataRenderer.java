/*
 * Renders a floating-point field as a localized number using the default format locale, and
 * returns null for empty or non-numeric values.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * {@link TakeoutDataRenderer} for the FieldType "Double".
 */
public class DoubleTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "fieldtype_double";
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
            double d = Double.parseDouble( fieldValue.getValue() );
            NumberFormat decimalFormat = NumberFormat.getInstance( Locale.getDefault( Locale.Category.FORMAT ) );
            // Without this the format keeps at most three fraction digits, so "1234.56789" would
            // come out as "1,234.568" in an English locale instead of "1,234.56789".
            decimalFormat.setMaximumFractionDigits( 20 );
            return decimalFormat.format( d );
        }
        catch( NumberFormatException e )
        {
            // ignore
        }
        return null;
    }

}
