/*
 * Formats a currency field for a takeout as a number with exactly two decimals, followed by a
 * space and the field's currency symbol. Empty or non-numeric values yield null.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.values.CurrencyFieldValue;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.text.DecimalFormat;

/**
 * {@link TakeoutDataRenderer} for the FieldType "Currency".
 */
public class CurrencyTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "fieldtype_currency";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String render( FieldValue fieldValue )
    {
        CurrencyFieldValue currencyFieldValue = (CurrencyFieldValue)fieldValue;
        try
        {
            if( StringFunctions.isEmpty( currencyFieldValue.getValue() ) )
            {
                return null;
            }
            double d = Double.parseDouble( currencyFieldValue.getValue() );
            // The pattern always prints two fraction digits and takes its decimal separator from
            // the default locale, so "12.5" becomes "12.50", and then the symbol is appended after
            // a space.
            final DecimalFormat decimalFormat = new DecimalFormat( "0.00" ); // use general locale format
            return decimalFormat.format( d ) + " " + currencyFieldValue.getCurrencysymbol();
        }
        catch( NumberFormatException e )
        {
            // ignore
        }
        // Reached only when parsing failed, so non-numeric text yields null rather than the raw
        // value.
        return null;
    }

}
