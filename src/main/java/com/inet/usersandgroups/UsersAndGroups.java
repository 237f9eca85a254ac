package com.inet.usersandgroups;

import com.inet.classloader.I18nMessages;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;

import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The translations, the logger and the built-in fields and group types of the users and groups.
 */
public class UsersAndGroups
{
    /**
     * Translations of the users and groups.
     */
    public static final I18nMessages     MSG               = new I18nMessages( "com.inet.usersandgroups.i18n.UsersAndGroups", UsersAndGroups.class );

    /**
     * The logger of the users and groups.
     */
    public static final Logger           LOGGER            = LogManager.getLogger( "UsersAndGroups" );

    /**
     * The type of the authentication groups: their members are the users that the {@link com.inet.usersandgroups.api.user.UserManager} returns for
     * the group name, plus those added to the group.
     */
    public static final GroupType        GROUPTYPE_AUTH    = new GroupType( "authentication" );

    /**
     * The name that is shown for a user.
     */
    public static final UserField<String> FIELD_DISPLAYNAME = new UserField<String>( "displayname", FieldTypeFactory.auto() )
                                                           {
                                                               // the value type is found by reflection of this subclass
                                                           };

    /**
     * Get the translated name of a field or search tag.
     *
     * @param key the key of the field
     * @return the translated name
     */
    @Nonnull
    public static String getFieldDisplayName( @Nonnull String key )
    {
        return MSG.getMsg( "field." + key );
    }

    /**
     * The user fields that the core plugin registers.
     *
     * @return the fields
     */
    @Nonnull
    public static List<UserField<?>> getFieldsForRegistration()
    {
        return Collections.singletonList( FIELD_DISPLAYNAME );
    }

    /**
     * The group type definitions that the core plugin registers.
     *
     * @return the definitions
     */
    @Nonnull
    public static List<GroupTypeDef> getGroupTypeDefinitionsForRegistration()
    {
        return Collections.singletonList( new GroupTypeDef( 100, GROUPTYPE_AUTH )
        {
            @Override
            public String getDisplayName()
            {
                return MSG.getMsg( "grouptype.authentication" );
            }

            @Override
            public String getDescription()
            {
                return MSG.getMsg( "grouptype.authentication.description" );
            }

            @Override
            public @Nullable URL getIconURL( int size )
            {
                // no icon
                return null;
            }
        } );
    }

    /**
     * The predefined user groups that the core plugin registers. The core has none; plugins register their own.
     *
     * @return the groups
     */
    @Nonnull
    public static List<PredefinedUserGroup> getPredefinedUserGroupsForRegistration()
    {
        return Collections.emptyList();
    }
}
