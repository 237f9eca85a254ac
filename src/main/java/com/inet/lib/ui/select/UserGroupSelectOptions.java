package com.inet.lib.ui.select;

import com.inet.field.FieldUtils;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.lib.ui.SelectOptionsRequest;
import com.inet.lib.ui.UISelectOptions;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import javax.annotation.Nonnull;

/**
 * The select options of the active user groups: the value is the group's ID, the label its display name.
 */
public class UserGroupSelectOptions implements UISelectOptions {

    /**
     * The name of this extension, which a select property names.
     */
    public static final String NAME = "usergroups";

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
        String label = UserGroupManager.getInstance().getAllGroupDisplayNames().get( id );
        return new SelectOption( id, label == null ? id : label );
    }

    @Override
    public @Nonnull SelectOptionResult getSelectValues( @Nonnull SelectOptionsRequest request ) {
        return FieldUtils.getOptions( request.getFilter(), request.getRangeFrom(), request.getRangeTo(),
                                      UserGroupManager.getInstance().getAllGroupDisplayNames() );
    }
}
