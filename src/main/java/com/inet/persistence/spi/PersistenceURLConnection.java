/*
 * Serves a URL whose path names a persistence entry. connect URL-decodes the path, resolves it on
 * the global Persistence instance and keeps that entry's input stream. getInputStream connects on
 * first use and then returns the same stream, and the content type is taken from the path alone.
 */
package com.inet.persistence.spi;

import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.EncodingFunctions;
import com.inet.persistence.Persistence;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class PersistenceURLConnection extends URLConnection
{
    private InputStream is;

    /**
     * @param url path inside the persistence
     */
    protected PersistenceURLConnection( URL url )
    {
        super( url );
    }

    @Override
    public void connect() throws IOException
    {
        // Once connected, later calls return early and keep the first stream, so it is opened only
        // once.
        if( connected )
        {
            return;
        }
        // Decoding turns escapes such as "%20" into the characters used in entry names.
        String cname = EncodingFunctions.decodeUrlPath( url.getPath() );
        Persistence p = Persistence.getInstance();
        this.is = p.resolve( cname ).getInputStream();
        // A null stream means the entry could not be read; it is reported as
        // FileNotFoundException, and the connection stays unconnected.
        if( is == null )
        {
            throw new FileNotFoundException( cname );
        }
        this.connected = true;
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        connect();
        return is;
    }

    @Override
    public String getContentType()
    {
        return MimeTypes.getMimeType( getURL().getPath() );
    }
}
