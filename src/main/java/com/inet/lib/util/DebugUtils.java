package com.inet.lib.util;

/**
 * Switches for debug mode.
 */
public class DebugUtils
{
    /**
     * True if the program runs in debug mode, set by the system property {@code inet_debug=true}. In debug mode
     * additional checks run and cached resources are read again.
     */
    public static final boolean DEBUG = Boolean.getBoolean( "inet_debug" );

    private DebugUtils()
    {
        // static members only
    }
}
