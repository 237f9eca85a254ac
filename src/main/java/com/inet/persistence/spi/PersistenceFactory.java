package com.inet.persistence.spi;

import com.inet.persistence.Persistence;

/**
 * A factory for creating a {@link Persistence}-Object
 */
public interface PersistenceFactory
{
    /**
     * Create a new {@link Persistence} instance based on this factory and the provided connection string.
     * 
     * @param connectionString access key, e.g. a simple path or an encoded complex object.
     * @return a new Persistence instance.
     * @throws Throwable if an Error occur
     */
    Persistence createPersistence( String connectionString ) throws Throwable;

}
