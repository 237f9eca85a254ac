package com.inet.logging;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import javax.annotation.Nonnull;

/**
 * The event logs of the dispatcher servlet.
 */
public enum PluginDispatcherEventLog
{
    /**
     * Requests that were answered with an error status (event log "webserver").
     */
    Webserver;

    /**
     * Write a request and the status of its response: the event is the status, the message the method and path, the
     * data the client address.
     *
     * @param request the request
     * @param response the response
     */
    public void log( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response )
    {
        EventLogWriter.write( "webserver", String.valueOf( response.getStatus() ), request.getMethod() + ' ' + request.getRequestURI(), request.getRemoteAddr() );
    }
}
