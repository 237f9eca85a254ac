package com.inet.plugin.image;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.usersandgroups.api.UserField;

/**
 * The user fields of the avatar of a user account.
 */
public class UserAvatar
{

    /**
     * The field with the key of the provider that the avatar is read from and the time of the last check.
     */
    public static final UserField<AvatarSettings> FIELD_AVATAR_PROVIDER = new UserField<AvatarSettings>( "avatarprovider",
                                                                                                          FieldTypeFactory.auto().withoutSearchTag() )
    {
        @Override
        public boolean isValueChangeLoggable()
        {
            return false;
        }
    };

    /**
     * The field with the checksum of the avatar and the time of its last check.
     */
    public static final AvatarMetadataField       FIELD_AVATAR_METADATA = new AvatarMetadataField();

    private UserAvatar()
    {
        // static members only
    }
}
