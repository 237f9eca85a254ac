package com.inet.http.error;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import javax.annotation.Nonnull;

/**
 * Servlet to handle Servlet errors.
 */
public interface ServletErrorHandlerProvider
{

    /**
     * Prioritized the handler. The handler with highest value will be used first. This method can be called multiple
     * times. If the handler returns a value less then 0 it will be ignored and a default error handler is used.
     * 
     * @param request the current {@link HttpServletRequest}
     * @param response the current {@link HttpServletResponse}
     * @param error the error
     * @return the priority
     */
    int priority( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                  @Nonnull Throwable error );

    /**
     * Handle the Error
     * 
     * @param request the current {@link HttpServletRequest}
     * @param response the current {@link HttpServletResponse}
     * @param error an error or null
     */
    void sendErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable error );

}
