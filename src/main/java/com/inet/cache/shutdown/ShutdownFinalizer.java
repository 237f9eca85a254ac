package com.inet.cache.shutdown;

import javax.annotation.Nonnull;

/**
 * An interface to allow execution while the application is shutting down.
 */
public interface ShutdownFinalizer extends Comparable<ShutdownFinalizer> {

    /**
     * Priority to set the execution order. Finalizers with lower values are called first.
     *
     * @return the priority, 0 by default
     */
    default int order() {
        return 0;
    }

    /**
     * The function that is called at shut down.
     */
    void onShutdown();

    @Override
    default int compareTo(@Nonnull ShutdownFinalizer fin) {
        // Finalizers with equal order compare as 0. The stable sort then keeps them in HashMap
        // iteration order, which is unspecified.
        return Integer.compare(order(), fin.order());
    }
}
