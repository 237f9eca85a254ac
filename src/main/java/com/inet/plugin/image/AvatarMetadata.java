package com.inet.plugin.image;

import com.inet.annotations.JsonData;
import com.inet.lib.util.StringFunctions;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Small metadata to store checksum and time of last check
 */
@JsonData
public class AvatarMetadata {

    /**
     * Null only on instances built by the JSON constructor; getChecksum then returns an empty
     * string.
     */
    private String checksum;

    private long lastCheck;

    /**
     * @see Object#Object()
     */
    @SuppressWarnings("unused")
    private AvatarMetadata() {
        // json constructor
    }

    /**
     * @param checksum the checksum of the avatar used to easily identify if two avatars are the same
     * @param lastCheck last check of avatar
     */
    public AvatarMetadata( @Nonnull String checksum, long lastCheck ) {
        // These checks hold every instance built by code to a checksum that
        // StringFunctions.isEmpty accepts and a lastCheck of zero or more.
        if( StringFunctions.isEmpty( checksum ) ) {
            throw new IllegalArgumentException( "checksum must not be null or empty after trim" );
        }
        if( lastCheck < 0 ) {
            throw new IllegalArgumentException( "lastCheck must not be negative" );
        }
        this.checksum = checksum;
        this.lastCheck = lastCheck;
    }

    /**
     * @return a checksum of the avatar used to easily identify if two avatars are the same.
     */
    public @Nonnull String getChecksum() {
        return checksum != null ? checksum : "";
    }

    /**
     * @return time of last check of avatar
     */
    public long getLastCheck() {
        // Zero, including the JSON default, is reported as -1, so callers never see 0.
        return lastCheck > 0 ? lastCheck : -1;
    }

    @Override
    public int hashCode() {
        // Hashing and equality use the stored fields, not the normalized getter values.
        return Objects.hash( checksum, lastCheck );
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        if( getClass() != obj.getClass() ) {
            return false;
        }
        AvatarMetadata other = (AvatarMetadata)obj;
        return Objects.equals( checksum, other.checksum ) && lastCheck == other.lastCheck;
    }

}
