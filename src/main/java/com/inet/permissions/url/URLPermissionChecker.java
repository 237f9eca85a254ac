package com.inet.permissions.url;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.annotation.Nullable;

/**
 * Checks of URLs and hosts.
 */
public class URLPermissionChecker
{
    private URLPermissionChecker()
    {
        // static only
    }

    /**
     * Check if a host is this machine: a loopback or wildcard address or an address of one of its network interfaces.
     *
     * @param host the host name or IP address, e.g. the remote address of a request
     * @return true if the host is this machine; false for null, an unknown host or any other host
     */
    public static boolean isLocalHost( @Nullable String host )
    {
        if( host == null || host.isEmpty() )
        {
            return false;
        }
        try
        {
            InetAddress address = InetAddress.getByName( host.trim() );
            return address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress( address ) != null;
        }
        catch( UnknownHostException | SocketException ex )
        {
            return false;
        }
    }
}
