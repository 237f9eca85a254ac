package com.inet.http.error;

/**
 * A exception with a {@link #getHttpStatusCode()}
 */
public class HttpFailedException extends RuntimeException
{

    /**
     * Any int is accepted as is; no range check is made.
     */
    private final int httpStatusCode;

    /**
     * Create a new exception
     * 
     * @param httpStatusCode the HTTP status code for the client
     * @param message a message to send
     */
    public HttpFailedException( int httpStatusCode, String message )
    {
        // Same as the three-argument form with a null cause.
        this( httpStatusCode, message, null );
    }

    /**
     * Create a new exception
     * 
     * @param httpStatusCode the HTTP status code for the client
     * @param message a message to send
     * @param cause a cause of this exception
     */
    public HttpFailedException( int httpStatusCode, String message, Throwable cause )
    {
        super( message, cause );
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * @return the status code to send
     */
    public int getHttpStatusCode()
    {
        return httpStatusCode;
    }
}
