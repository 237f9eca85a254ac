package com.inet.http;

import com.inet.lib.util.StringFunctions;

/**
 * Exception with a message that can be sent directly to the client.
 * <p>
 * Usecase: Throw this exception, if you have an error message on the client that does not need to be logged on the
 * Server.
 * </p>
 */
public class ClientMessageException extends RuntimeException
{

    /**
     * Creates an exception with a plain text message that will be HTML encoded.
     *
     * @param msg the message
     */
    public ClientMessageException( String msg )
    {
        this( msg, false );
    }

    /**
     * Creates an exception with the given message.
     *
     * @param msg the message
     * @param isHTML true if the message has HTML content, false if it needs to be encoded
     */
    public ClientMessageException( String msg, boolean isHTML )
    {
        // With isHTML false, the stored message is already HTML-encoded and can go to the client
        // as it is. With true, the text is kept unchanged.
        super( isHTML ? msg : StringFunctions.encodeHTML( msg, false ) );
    }

    /**
     * Creates an exception with a plain text message that will be HTML encoded, and its cause.
     *
     * @param msg the message
     * @param cause the cause
     */
    public ClientMessageException( String msg, Throwable cause )
    {
        super( StringFunctions.encodeHTML( msg, false ), cause );
    }

}
