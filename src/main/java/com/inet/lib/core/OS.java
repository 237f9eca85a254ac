package com.inet.lib.core;

import java.util.Locale;

/**
 * The operating system that the program runs on, taken from the system property {@code os.name}.
 */
public class OS
{
    private static final String NAME = System.getProperty( "os.name", "" ).toLowerCase( Locale.ROOT );

    private OS()
    {
        // static members only
    }

    /**
     * @return true on Windows
     */
    public static boolean isWindows()
    {
        return NAME.startsWith( "windows" );
    }

    /**
     * @return true on macOS
     */
    public static boolean isMac()
    {
        return NAME.startsWith( "mac" );
    }

    /**
     * @return true on Linux and other Unix systems except macOS
     */
    public static boolean isUnix()
    {
        return NAME.contains( "nux" ) || NAME.contains( "nix" ) || NAME.contains( "bsd" ) || NAME.contains( "aix" )
            || NAME.contains( "sunos" ) || NAME.contains( "solaris" ) || NAME.contains( "hp-ux" );
    }
}
