package com.inet.shared.utils;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implements a simple Version class that allows to compare two versions.
 */
public class Version implements Comparable<Version> {

    /**
     * True if this build is a technical build.
     */
    public static final boolean IS_TECHNICAL_BUILD = false;

    private String              version;

    private int                 major;

    private int                 minor;

    private int                 build;

    private int                 microBuild;

    /**
     * java.version property
     */
    @Nonnull
    private static Version      javaVersion;

    /**
     * @param version version string consisting of major, minor, build and micro build
     */
    public Version( String version ) {
        if( version == null ) {
            this.version = String.valueOf( version );
            return;
        }
        this.version = version;
        version = version.trim() + ".";
        int p = 0;
        int lastPos = 0;
        int part = 0;
        for( int pos = 0; pos < version.length(); pos++ ) {
            char separator = version.charAt( pos );
            if( !Character.isDigit( separator ) ) {
                String versionNumber = version.substring( lastPos, pos );
                try {
                    p = Integer.parseInt( versionNumber );
                } catch( NumberFormatException e ) {
                    if( versionNumber.isEmpty() && version.substring( pos ).matches( "\\$\\{.+\\}.*?" ) ) {
                        p = Integer.MAX_VALUE;
                    } else {
                        p = 0;
                    }
                }
                switch( part ) {
                    case 0:
                        this.major = p;
                        break;
                    case 1:
                        this.minor = p;
                        break;
                    case 2:
                        this.build = p;
                        break;
                    case 3:
                        this.microBuild = p;
                        return;
                }
                part++;
                lastPos = pos + 1;
                if( separator != '.' ) {
                    return;
                }
            }
        }
    }

    /**
     * @param other The version to compare with
     * @return true if this version is the same or newer then the other version
     */
    public boolean isHigherOrEquals( Version other ) {
        return compareTo( other ) >= 0;
    }

    /**
     * @param other The version to compare with
     * @return true if this version is newer then the other version
     */
    public boolean isHigherThan( Version other ) {
        return compareTo( other ) > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( Version o ) {
        if( major != o.major ) {
            return major - o.major;
        }
        if( minor != o.minor ) {
            return minor - o.minor;
        }
        if( build != o.build ) {
            return build - o.build;
        }
        return microBuild - o.microBuild;
    }

    /**
     * @return major
     */
    public int getMajor() {
        return major;
    }

    /**
     * @return minor
     */
    public int getMinor() {
        return minor;
    }

    /**
     * @return build
     */
    public int getBuild() {
        return build;
    }

    /**
     * @return micro build
     */
    public int getMicroBuild() {
        return microBuild;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String toString() {
        return version;
    }

    /**
     * @return java.version property
     */
    @Nonnull
    public static Version getJavaVersion() {
        return javaVersion;
    }

    /**
     * @return a info text for the status in about box if available.
     * @see #IS_TECHNICAL_BUILD
     */
    @Nonnull
    public static String getTechnicalBuildSuffix() {
        Date date = getTechnicalBuildExpirationDate();
        if( date != null ) {
            return " Technical Build (valid until " + DateFormat.getDateInstance( DateFormat.SHORT ).format( date ) + ")";
        }
        return "";
    }

    /**
     * @return the expiration date of this build or <code>null</code> if it does not expire.
     * @see #IS_TECHNICAL_BUILD
     */
    @Nullable
    public static Date getTechnicalBuildExpirationDate() {
        return null;
    }

    static {
        javaVersion = new Version( AccessController.doPrivileged( (PrivilegedAction<String>)() -> System.getProperty( "java.version" ) ) );
    }
}
