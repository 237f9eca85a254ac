package com.inet.logging;

/**
 * The logger for the time before the configuration is loaded. It writes to the console like any other logger.
 */
public class StartupLogger extends Logger
{
    /**
     * Create the startup logger.
     */
    public StartupLogger()
    {
        super( "Startup" );
    }
}
