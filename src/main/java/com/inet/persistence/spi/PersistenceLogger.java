package com.inet.persistence.spi;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * The Persistence {@link Logger}. The name is "Persistence".
 */
public class PersistenceLogger
{
    /**
     * The Persistence {@link Logger}. The name is "Persistence".
     */
    public static final Logger LOGGER = LogManager.getLogger( "Persistence" );
}
