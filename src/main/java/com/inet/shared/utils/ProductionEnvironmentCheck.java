package com.inet.shared.utils;

/**
 * Check if the software runs in a production environment.
 */
public class ProductionEnvironmentCheck {

    private static boolean production = true;

    /**
     * Check if the application runs in development or production.
     * 
     * @return true if in production mode.
     */
    public static boolean inProduction() {
        return production;
    }
}
