package com.inet.field.fieldtypes;

import com.inet.logging.LogManager;
import com.inet.search.SearchTag;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>
 * FieldTypeCurrency class.
 * </p>
 *
 * 
 */
public class FieldTypeCurrency extends FieldTypeDouble
{

    /**
     * <p>
     * Constructor for FieldTypeCurrency.
     * </p>
     * 
     * @param key the key of the field type
     * @param displayname a function that provides the label of the field
     */
    public FieldTypeCurrency( String key, Supplier<String> displayname )
    {
        super( key, displayname );
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public String getDisplayValue( @Nullable Double value )
    {
        if( value == null )
        {
            return null;
        }
        Locale defaultLocale = Locale.getDefault();
        try
        {
            // Called only to test the locale; Currency.getInstance throws IllegalArgumentException
            // for a locale without a supported country, such as one with a language only.
            Currency.getInstance( defaultLocale );
        }
        catch( IllegalArgumentException e )
        {
            // the default locale has no currency, fall back to the US locale
            defaultLocale = Locale.US;
        }
        // Uses the JVM default locale rather than the client thread locale used by
        // FieldTypeDouble, so the currency symbol follows the server.
        return NumberFormat.getCurrencyInstance( defaultLocale ).format( value.doubleValue() );
    }

    /**
     * Gets the currency of the default locale. If no currency can be determined for it, the US currency is used.
     *
     * @return the currency to use
     */
    @Nonnull
    public static Currency getCurrency()
    {
        Locale defaultLocale = Locale.getDefault();
        Currency defaultCurrency = null;
        try
        {
            defaultCurrency = Currency.getInstance( defaultLocale );
        }
        catch( IllegalArgumentException e )
        {
            LogManager.getApplicationLogger().debug( "Cannot load correct currency for locale " + defaultLocale.toString() );
        }
        // Covers both the exception path and a null result, so the returned currency is never
        // null.
        if( defaultCurrency == null )
        {
            defaultCurrency = Currency.getInstance( Locale.US );
        }
        return defaultCurrency;
    }

    /**
     * Create a type without search tag.
     * 
     * @param key the key of the field type
     * @return a type object without search
     */
    public static FieldTypeCurrency withoutSearchtag( String key )
    {
        return new FieldTypeCurrency( key, () -> null )
        {
            @Override
            protected SearchTag createSearchTag( Supplier<String> displayname )
            {
                return null;
            }
        };
    }

}
