package com.inet.persistence.spi;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * A URL handler to resolve the entries of the persistence API.
 */
public class PersistenceURLStreamHandler extends URLStreamHandler
{
    @Override
    protected URLConnection openConnection( URL u ) throws IOException
    {
        // No I/O here; the entry is opened only on connect().
        return new PersistenceURLConnection( u );
    }
}
