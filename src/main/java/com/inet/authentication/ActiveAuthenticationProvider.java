package com.inet.authentication;

import com.inet.config.Configuration;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This interface defines a {@link AuthenticationProvider} that applies no settings on the server.
 */
public interface ActiveAuthenticationProvider extends AuthenticationProvider
{

    @Override
    @Nonnull
    default Map<String, String> applySettings( @Nonnull Map<String, String> clientProperties, @Nonnull Configuration config,
            @Nonnull List<Map<String, String>> originalInConfig )
    {
        // Always returns an immutable empty map, whatever the client sent; callers must not add
        // entries to it.
        return Collections.emptyMap();
    }
}
