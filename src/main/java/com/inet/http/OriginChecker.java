package com.inet.http;

import javax.annotation.Nonnull;

/**
 * An OriginChecker defines additional allowed origins for cross origin requests.
 */
public interface OriginChecker
{
    /**
     * Check the cross origin availability from the given origin.
     * 
     * @param origin The origin has the pattern {protocol}://{hostname}[:{port}]
     * @return true to allow the origin in the program
     */
    boolean checkOrigin( @Nonnull String origin );
}
