/*
 * Declares the user field stored under the key "avatarmetadata" that holds an AvatarMetadata
 * value. The field has no search tag, is excluded from value-change logging, and is copied by
 * rebuilding the value from its checksum and last-check time.
 */
package com.inet.plugin.image;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.usersandgroups.api.UserField;

/**
 * A field storing the metadata about an avatar
 */
public class AvatarMetadataField extends UserField<AvatarMetadata> {

    public static final String KEY = "avatarmetadata";

    /**
     * @see UserField#UserField(String, FieldType)
     */
    public AvatarMetadataField() {
        super( KEY, FieldTypeFactory.auto().withoutSearchTag() );
    }

    @Override
    public boolean isValueChangeLoggable() {
        return false;
    }

    @Override
    public AvatarMetadata copyValue( AvatarMetadata value ) {
        // A null value copies to null instead of a new instance.
        if( value == null ) {
            return null;
        }
        return new AvatarMetadata( value.getChecksum(), value.getLastCheck() );
    }

}
