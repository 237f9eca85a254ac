package com.inet.persistence;

import com.inet.plugin.NamedExtension;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves the URLs of one protocol to {@link StorageEntry}s. The extension name is the protocol.
 */
public interface StorageResolver extends NamedExtension
{
    /**
     * Resolve a URL of this protocol.
     *
     * @param url the location
     * @return the entry or null if the location can not be resolved or may not be accessed
     */
    @Nullable
    StorageEntry resolve( @Nonnull URL url );
}
