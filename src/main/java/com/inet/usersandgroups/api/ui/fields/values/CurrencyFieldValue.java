package com.inet.usersandgroups.api.ui.fields.values;

import javax.annotation.Nullable;

/**
 * The value of a field of the type currency: the amount as text and the symbol of its currency.
 */
public class CurrencyFieldValue extends FieldValue
{

    @Nullable
    private final String currencysymbol;

    /**
     * Creates a new currency field value.
     *
     * @param value the amount as text, e.g. "12.5", null if the field has no value
     * @param currencysymbol the symbol of the currency, e.g. "€"
     */
    public CurrencyFieldValue( @Nullable String value, @Nullable String currencysymbol )
    {
        super( value );
        this.currencysymbol = currencysymbol;
    }

    /**
     * Get the symbol of the currency.
     *
     * @return the symbol
     */
    @Nullable
    public String getCurrencysymbol()
    {
        return currencysymbol;
    }
}
