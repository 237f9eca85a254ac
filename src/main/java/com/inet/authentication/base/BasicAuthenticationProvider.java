/*
 * Turns an HTTP Basic Authorization header into a login processor and describes this provider as
 * supporting Basic login only. createLoginProcessor builds a processor from the description
 * through create and feeds it the request's credentials at once.
 */
package com.inet.authentication.base;

import com.inet.annotations.InternalApi;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.http.servlet.NopHttpServletResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base implementation of BasicAuthentication.
 */
@InternalApi
public abstract class BasicAuthenticationProvider implements AuthenticationProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public LoginProcessor createLoginProcessor( @Nonnull AuthenticationDescription description, @Nullable String authorizationHeader, HttpServletRequest request, boolean onlyAllowLogin )
    {
        // A missing header, or a description whose Basic support is No, yields no processor.
        if( authorizationHeader == null || description.getBasicSupport() == AuthenticationDescription.BasicSupport.No )
        {
            return null;
        }
        if( authorizationHeader.startsWith( "Basic " ) )
        {
            // The cast requires create to return a RemoteLoginProcessor subtype.
            RemoteLoginProcessor processor = (RemoteLoginProcessor)create( description );
            // Credentials are read from this request immediately; the no-op response drops any
            // headers or status the processor writes.
            processor.transferClientLoginData( request, new NopHttpServletResponse() );
            return processor;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public AuthenticationDescription getAuthenticationDescription( @Nonnull Map<String, String> settings, boolean activeOnly, boolean log )
    {
        // Every call reports BasicSupport.Only, whatever activeOnly and log say.
        return new AuthenticationDescription( this, settings, name(), AuthenticationDescription.BasicSupport.Only );
    }

}
