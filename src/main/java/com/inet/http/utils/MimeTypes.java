package com.inet.http.utils;

import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The media types of file names, by their extension.
 */
public class MimeTypes
{
    /**
     * Web types that the table of the JDK does not know.
     */
    private static final Map<String, String> WEB_TYPES = Map.of( "ico", "image/x-icon", //
                                                                 "icns", "image/icns", //
                                                                 "mjs", "text/javascript", //
                                                                 "woff", "font/woff", //
                                                                 "woff2", "font/woff2", //
                                                                 "ttf", "font/ttf", //
                                                                 "webmanifest", "application/manifest+json" );

    /**
     * Returns the media type of a file name or path from its extension, for example "text/plain" for "robots.txt".
     *
     * @param nameOrPath a file name, a path or the path of a URL
     * @return the media type, or null if the name has no extension or the extension is unknown
     */
    public static @Nullable String getMimeType( @Nonnull String nameOrPath )
    {
        String name = nameOrPath.substring( nameOrPath.lastIndexOf( '/' ) + 1 );
        int dot = name.lastIndexOf( '.' );
        if( dot < 0 )
        {
            return null;
        }
        String extension = name.substring( dot + 1 ).toLowerCase( Locale.ROOT );
        String type = WEB_TYPES.get( extension );
        return type != null ? type : URLConnection.getFileNameMap().getContentTypeFor( "file." + extension );
    }
}
