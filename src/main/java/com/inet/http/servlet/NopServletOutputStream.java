package com.inet.http.servlet;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A servlet output stream that discards everything written to it.
 */
public class NopServletOutputStream extends ServletOutputStream
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void write( int b )
    {
        // discarded
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( @Nonnull byte[] b, int off, int len )
    {
        // discarded
    }

    /**
     * Always ready, since nothing is written.
     *
     * @return true
     */
    @Override
    public boolean isReady()
    {
        return true;
    }

    /**
     * Tells the listener at once that it can write, since this stream never blocks.
     *
     * @param writeListener the listener
     */
    @Override
    public void setWriteListener( @Nonnull WriteListener writeListener )
    {
        try
        {
            writeListener.onWritePossible();
        }
        catch( IOException e )
        {
            writeListener.onError( e );
        }
    }
}
