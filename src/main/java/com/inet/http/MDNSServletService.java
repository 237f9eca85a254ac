package com.inet.http;

import javax.annotation.Nonnull;

/**
 * Service of a servlet for a client to connect by MDNS service discovery
 */
public interface MDNSServletService
{

    /**
     * @return the path spec at which this servlet is bound.
     */
    @Nonnull
    String getPathSpec();

    /**
     * The mDNS service type for this servlet.
     * 
     * @return the mDNS service type
     */
    @Nonnull
    String getMDNSServiceType();
}
