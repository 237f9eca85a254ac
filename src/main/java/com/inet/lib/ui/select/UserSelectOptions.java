/*
 * Offers user accounts as select options, with the account ID as value and the display name as
 * label. getSelectValues builds the choices from the active accounts of the UserManager and hands
 * filtering and range to FieldUtils.getOptions, while convertValue turns one stored value back
 * into an option.
 */
package com.inet.lib.ui.select;

import com.inet.field.FieldUtils;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.id.GUID;
import com.inet.lib.ui.SelectOptionsRequest;
import com.inet.lib.ui.UISelectOptions;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The select options of the active user accounts: the value is the account's ID, the label its display name.
 */
public class UserSelectOptions implements UISelectOptions {

    /**
     * The name of this extension, which a select property names.
     */
    public static final String NAME = "users";

    @Override
    public @Nonnull String getExtensionName() {
        return NAME;
    }

    @Override
    public SelectOption convertValue( Object value ) {
        if( value == null ) {
            return null;
        }
        String id = value.toString();
        UserAccount account;
        try {
            account = UserManager.getInstance().getUserAccount( GUID.valueOf( id ) );
        } catch( IllegalArgumentException e ) {
            // not an ID
            account = null;
        }
        // The label falls back to the raw text when it is no GUID or no account has that ID, so an
        // unknown value still shows as itself.
        return new SelectOption( id, account == null ? id : account.getDisplayName() );
    }

    @Override
    public @Nonnull SelectOptionResult getSelectValues( @Nonnull SelectOptionsRequest request ) {
        UserManager userManager = UserManager.getInstance();
        Map<String, String> names = new HashMap<>();
        for( Iterator<GUID> ids = userManager.getIteratorOverUserAccountIDs(); ids.hasNext(); ) {
            UserAccount account = userManager.getUserAccount( ids.next() );
            // A lookup can return null, so missing and inactive accounts are both left out of the
            // choices.
            if( account != null && account.isActive() ) {
                names.put( account.getID().toString(), account.getDisplayName() );
            }
        }
        return FieldUtils.getOptions( request.getFilter(), request.getRangeFrom(), request.getRangeTo(), names );
    }
}
