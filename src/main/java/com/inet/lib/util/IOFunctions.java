package com.inet.lib.util;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Base64;

import javax.annotation.Nonnull;

/**
 * Helper functions for streams, files and URLs.
 */
public class IOFunctions
{
    private static final URLStreamHandler DATA_HANDLER = new DataUrlHandler();

    private IOFunctions()
    {
        // static members only
    }

    /**
     * Copies all remaining bytes of a stream into another. Neither stream is closed.
     *
     * @param in the source
     * @param out the target
     * @throws IOException if reading or writing fails
     */
    public static void copyData( @Nonnull InputStream in, @Nonnull OutputStream out ) throws IOException
    {
        byte[] buffer = new byte[8192];
        int count;
        while( (count = in.read( buffer )) >= 0 )
        {
            out.write( buffer, 0, count );
        }
    }

    /**
     * Reads and drops all remaining bytes of a stream. The stream is not closed.
     *
     * @param in the stream
     * @throws IOException if reading fails
     */
    public static void skipAll( @Nonnull InputStream in ) throws IOException
    {
        byte[] buffer = new byte[8192];
        while( in.read( buffer ) >= 0 )
        {
            // drop the data
        }
    }

    /**
     * Reads a whole file.
     *
     * @param file the file
     * @return the content
     * @throws IOException if the file can't be read
     */
    public static byte @Nonnull [] readBytes( @Nonnull File file ) throws IOException
    {
        return Files.readAllBytes( file.toPath() );
    }

    /**
     * Reads a whole file as text.
     *
     * @param file the file
     * @param charset the encoding of the file
     * @return the content
     * @throws IOException if the file can't be read
     */
    @Nonnull
    public static String readString( @Nonnull File file, @Nonnull Charset charset ) throws IOException
    {
        return new String( readBytes( file ), charset );
    }

    /**
     * Reads a 4-byte int in big-endian order at the current position of a channel and moves the position behind it.
     *
     * @param channel the channel
     * @return the value
     * @throws IOException if reading fails or the channel ends before 4 bytes
     */
    public static int readInt( @Nonnull FileChannel channel ) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.allocate( 4 );
        while( buffer.hasRemaining() )
        {
            if( channel.read( buffer ) < 0 )
            {
                throw new EOFException();
            }
        }
        return buffer.getInt( 0 );
    }

    /**
     * Writes a 4-byte int in big-endian order at the current position of a channel and moves the position behind it.
     *
     * @param channel the channel
     * @param value the value
     * @throws IOException if writing fails
     */
    public static void writeInt( @Nonnull FileChannel channel, int value ) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.allocate( 4 ).putInt( value );
        buffer.flip();
        while( buffer.hasRemaining() )
        {
            channel.write( buffer );
        }
    }

    /**
     * Deletes a file or a directory with all its content. A symbolic link is deleted, not what it points to.
     *
     * @param file the file or directory
     * @return true if it no longer exists
     */
    public static boolean deleteDir( @Nonnull File file )
    {
        if( file.isDirectory() && !Files.isSymbolicLink( file.toPath() ) )
        {
            File[] children = file.listFiles();
            if( children != null )
            {
                for( File child : children )
                {
                    deleteDir( child );
                }
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * Deletes a file or a directory with all its content. A symbolic link is deleted, not what it points to.
     *
     * @param path the file or directory
     * @throws IOException if something can't be deleted
     */
    public static void deleteDir( @Nonnull Path path ) throws IOException
    {
        if( !Files.exists( path, LinkOption.NOFOLLOW_LINKS ) )
        {
            return;
        }
        Files.walkFileTree( path, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException
            {
                Files.delete( file );
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory( Path dir, IOException exc ) throws IOException
            {
                if( exc != null )
                {
                    throw exc;
                }
                Files.delete( dir );
                return FileVisitResult.CONTINUE;
            }
        } );
    }

    /**
     * The file of a {@code file:} URL. Percent-encoded characters are decoded; a URL with characters that a URI
     * doesn't allow, like a space, is taken as it is.
     *
     * @param url a {@code file:} URL
     * @return the file
     * @throws IllegalArgumentException if the URL is not a file URL
     */
    @Nonnull
    public static File getFile( @Nonnull URL url )
    {
        if( !"file".equalsIgnoreCase( url.getProtocol() ) )
        {
            throw new IllegalArgumentException( "Not a file URL: " + url );
        }
        try
        {
            return new File( url.toURI() );
        }
        catch( URISyntaxException | IllegalArgumentException e )
        {
            return new File( EncodingFunctions.decodeUrlPath( url.getPath() ) );
        }
    }

    /**
     * Creates a {@code data:} URL (RFC 2397) that holds the given bytes base64-encoded. Opening it gives these bytes.
     *
     * @param mimeType the content type, may be empty
     * @param data the content
     * @return the URL
     * @throws IOException if the URL can't be created
     */
    @Nonnull
    public static URL getDataUrl( @Nonnull String mimeType, byte @Nonnull [] data ) throws IOException
    {
        String spec = "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString( data );
        try
        {
            return URL.of( new URI( spec ), DATA_HANDLER );
        }
        catch( URISyntaxException e )
        {
            throw new IOException( e );
        }
    }

    /**
     * Opens the {@code data:} URLs that {@link IOFunctions#getDataUrl(String, byte[])} creates.
     */
    private static class DataUrlHandler extends URLStreamHandler
    {
        @Override
        protected URLConnection openConnection( URL url )
        {
            String spec = url.toExternalForm();
            byte[] data = Base64.getDecoder().decode( spec.substring( spec.indexOf( ',' ) + 1 ) );
            return new URLConnection( url )
            {
                @Override
                public void connect()
                {
                    connected = true;
                }

                @Override
                public InputStream getInputStream()
                {
                    return new ByteArrayInputStream( data );
                }
            };
        }
    }
}
