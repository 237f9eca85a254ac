package com.inet.shared.utils;

/**
 * Represents an operation that accepts three input argument and returns no result.
 *
 * @param <T> the type of the first argument to the operation.
 * @param <U> the type of the second argument to the operation.
 * @param <V> the type of the third argument to the operation.
 */
@FunctionalInterface
public interface TriConsumer<T, U, V> {

    /**
     * Apply functionality with given values
     * 
     * @param t argument 1
     * @param u argument 2
     * @param v argument 3
     */
    void accept( T t, U u, V v );
}
