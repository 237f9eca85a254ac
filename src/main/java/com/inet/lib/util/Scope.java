package com.inet.lib.util;

/**
 * A scope that is ended by {@link #close()}, for use in try-with-resources. Unlike {@link AutoCloseable}, closing
 * throws no checked exception.
 */
@FunctionalInterface
public interface Scope extends AutoCloseable
{
    /**
     * Ends the scope and restores the state from before it.
     */
    @Override
    void close();
}
