/*
 * Maps URLs registered under the "persistence" extension to entries of the shared Persistence
 * instance; callers who are not administrators get null instead.
 */
package com.inet.persistence;

import com.inet.permissions.SystemPermissionChecker;

import java.net.URL;

/**
 * Access to the {@link Persistence} for administrators.
 */
public class PersistenceResolver implements StorageResolver
{

    @Override
    public String getExtensionName()
    {
        return "persistence";
    }

    @Override
    public StorageEntry resolve( URL url )
    {
        if( SystemPermissionChecker.isAdministrator() )
        {
            // Only the URL path is handed to the persistence.
            return Persistence.getInstance().resolve( url.getPath() );
        }
        return null;
    }
}
