/*
 * Handles errors for application requests that expect JSON, and rates itself for that through its
 * priority. A request qualifies when the response content type already names JSON or binary JSON,
 * or when the Accept header asks for error JSON. For a chosen request it unwraps the response and
 * fills in a status derived from the error if none was set. A 401 also runs the login handshake,
 * without letting it write a body. The error is then written as a small JSON object in text or
 * binary form.
 */
package com.inet.http.error;

import com.inet.annotations.JsonData;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.error.ErrorCodeHelper;
import com.inet.http.servlet.NopServletOutputStream;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Handles the error as json object. This is used usual for application/json requests
 */
public class JsonErrorHandlerProvider implements ServletErrorHandlerProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public int priority( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                         @Nonnull Throwable error )
    {
        String contentType = response.getContentType();
        boolean requested = contentType != null
            && (contentType.startsWith( "application/json" ) || contentType.startsWith( "application/binary-json" ));
        String acceptHeader = request.getHeader( "Accept" );
        requested = requested || (acceptHeader != null && acceptHeader.contains( "application/error-json" ));
        // The && binds before ?:, so both the JSON request and the application-request check must
        // hold for 300. Otherwise -300 tells the caller to skip this handler.
        return requested && LoginManager.isApplicationRequest( request ) ? 300 : -300;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable error )
    {
        // A null error is allowed here and still gets a body. A client abort is skipped entirely,
        // since nobody is left to read the answer.
        if( error == null || !ServletErrorHandler.isClientAbort( error ) )
        {
            // extract original response
            while( response instanceof HttpServletResponseWrapper )
            {
                // Unwrapping lets the status and body reach the base response directly, bypassing
                // overrides in any wrapper layered above it.
                response = (HttpServletResponse)((HttpServletResponseWrapper)response).getResponse();
            }

            int status = response.getStatus();
            // Only an untouched 200 is replaced: a status set earlier, such as 404, is kept as it
            // is.
            if( status == 200 )
            {
                status = ErrorCodeHelper.getHttpStatusCode( error );
                response.setStatus( status );
                if( status == HttpServletResponse.SC_UNAUTHORIZED )
                {
                    // The wrapper drops sendError and hands out a stream that writes nothing. This
                    // lets forceLogin set headers, while the JSON written below stays the only
                    // body.
                    LoginManager.forceLogin( request, new HttpServletResponseWrapper( response )
                    {
                        @Override
                        public void sendError( int sc ) throws IOException
                        {
                            // do nothing
                        }

                        @Nonnull
                        @Override
                        public ServletOutputStream getOutputStream() throws IOException
                        {
                            return new NopServletOutputStream();
                        }
                    } );
                }
            }

            // Reached both for a freshly derived 401 and for one that was already set, so either
            // case is logged at debug level.
            if( status == HttpServletResponse.SC_UNAUTHORIZED )
            {
                LoginProcessor.LOGGER.debug( error );
            }

            try
            {
                String contentType = response.getContentType();
                response.setCharacterEncoding( StandardCharsets.UTF_8.name() );
                Writer writer;
                // This is an exact match, unlike the prefix test in priority. So a binary JSON
                // type with parameters falls through to the UTF-8 writer.
                if( "application/binary-json".equals( contentType ) )
                {
                    writer = new EncodedWriter( response.getOutputStream() );
                }
                else
                {
                    writer = new UTF8StreamWriter( response.getOutputStream() );
                }

                // JSon Exception
                ExceptionJsonizer.toJson( error, writer );
                writer.close();
            }
            catch( Throwable th2 )
            {
                // Write failures are logged, except those caused by the client closing the
                // connection.
                if( !ServletErrorHandler.isClientAbort( th2 ) )
                {
                    LogManager.getConfigLogger().error( th2 );
                }
            }
        }
    }

    /**
     * Class to send a exception as JSon to the client
     */
    public static class ExceptionJsonizer
    {

        /**
         * Send the exception to the client
         * 
         * @param throwable the exception to send
         * @param out the writer
         * @throws IOException on stream error
         */
        public static void toJson( Throwable throwable, Writer out ) throws IOException
        {
            Json json = new Json();
            json.toJson( new JsonizableException( throwable ), out );
        }

        @JsonData
        private static class JsonizableException
        {

            private String error;

            public JsonizableException( Throwable error )
            {
                // The JSON body carries only this converted message text, not the throwable or its
                // stack trace.
                this.error = StringFunctions.getUserFriendlyErrorMessage( error );
            }
        }
    }
}
