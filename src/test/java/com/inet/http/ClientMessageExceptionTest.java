package com.inet.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ClientMessageExceptionTest
{
    /**
     * A plain text message is HTML-encoded (line breaks kept) so that it can go to the client as it is; an HTML
     * message stays unchanged; with a cause, too.
     */
    @Test
    public void plainMessageIsEncoded()
    {
        assertEquals( "a &lt;b&gt; &amp; &quot;c&quot;\nd", new ClientMessageException( "a <b> & \"c\"\nd" ).getMessage() );
        assertEquals( "<b>x</b>", new ClientMessageException( "<b>x</b>", true ).getMessage() );
        assertEquals( "a &lt;b&gt;", new ClientMessageException( "a <b>", new IllegalStateException() ).getMessage() );
    }
}
