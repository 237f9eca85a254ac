package com.inet.usersandgroups.api.ui.fields;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Checks e-mail addresses.
 */
public class EmailAddressHelper
{

    private static final EmailAddressHelper INSTANCE = new EmailAddressHelper();

    /**
     * A local part of dot-separated atoms, an '@' and a domain of at least two labels that neither start nor end with a
     * hyphen; the last label has letters only.
     */
    private static final Pattern            ADDRESS  = Pattern.compile( "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
                    + "@([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z]{2,63}" );

    /**
     * Returns the shared instance.
     *
     * @return the instance
     */
    @Nonnull
    public static EmailAddressHelper get()
    {
        return INSTANCE;
    }

    /**
     * Tests whether the text is one valid e-mail address.
     *
     * @param address the text to test
     * @return true if it is a valid address
     */
    public boolean testEmailAddressString( @Nullable String address )
    {
        return address != null && ADDRESS.matcher( address ).matches();
    }
}
