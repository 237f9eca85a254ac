package com.inet.shared.servlet;

import jakarta.servlet.http.HttpServletRequest;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * A helper class for building the URL to the server by using a reverse proxy (http or https).
 *
 */
class ForwardedUrlBuilder {

    /**
     * The host, also containing the port if specified.
     */
    private String  host;

    /**
     * the scheme, http or https.
     */
    private String  scheme;

    /**
     * the optional port.
     */
    private String  port;

    /**
     * True if the port must add to the final result.
     */
    private boolean portInHost;

    /**
     * Parse the pairs at a "Forward" header
     *
     * @param pairs the value of the forward header
     */
    void parseForwardedHeader( @Nonnull String pairs ) {
        String name = "";
        // Collects the current token; blanks are kept only inside a token, so leading ones are
        // dropped and trailing ones go with trim().
        StringBuffer buf = new StringBuffer();
        for( int i = 0, len = pairs.length(); i < len; i++ ) {
            char ch = pairs.charAt( i );
            switch( ch ) {
                case ' ':
                case '\t':
                    if( buf.length() > 0 ) {
                        buf.append( ch );
                    }
                    break;
                case '"':
                    boolean escape = false;
                    // Copies a quoted string up to the closing quote, and a backslash makes the
                    // next character literal. An unclosed quote runs to the end of the header.
                    quoted: for( i++; i < len; i++ ) {
                        char quoteCh = pairs.charAt( i );
                        if( escape ) {
                            escape = false;
                            buf.append( quoteCh );
                        } else {
                            switch( quoteCh ) {
                                case '\\':
                                    escape = true;
                                    break;
                                case '"':
                                    break quoted;
                                default:
                                    buf.append( quoteCh );
                                    break;
                            }
                        }
                    }
                    break;
                // A comma ends a forwarded element; a token without '=' is passed as a name with
                // an empty value.
                case ',':
                    String value = buf.toString().trim();
                    if( name.isEmpty() ) {
                        applyForwardedPair( value, "" );
                    } else {
                        applyForwardedPair( name, value );
                    }
                    buf.setLength( 0 );
                    name = "";
                    break;
                case ';':
                    value = buf.toString().trim();
                    buf.setLength( 0 );
                    applyForwardedPair( name, value );
                    name = "";
                    break;
                case '=':
                    name = buf.toString().trim();
                    buf.setLength( 0 );
                    break;
                default:
                    buf.append( ch );
                    break;
            }
        }
        String value = buf.toString().trim();
        if( name.isEmpty() ) {
            applyForwardedPair( value, "" );
        } else {
            applyForwardedPair( name, value );
        }
    }

    /**
     * Apply one name/value pair to the builder.
     *
     * @param name the name
     * @param value the value
     */
    void applyForwardedPair( @Nonnull String name, @Nonnull String value ) {
        // Names are compared case-insensitively, and names other than by, host and proto, such as
        // for, are ignored; by counts only while no host is known and then falls through to host.
        switch( name.toLowerCase() ) {
            case "by":
                if( host != null ) {
                    break;
                }
            case "host":
                // The value unknown is never taken, and a value starting with "_" is taken only
                // while no host is set; otherwise a later value replaces an earlier one. A port is
                // then appended only if the value contains one.
                if( ( host == null || !value.startsWith( "_" ) ) && !"unknown".equals( value ) ) {
                    host = value;
                    portInHost = false;
                }
                break;
            case "proto":
                // Only the first proto value counts.
                if( scheme == null ) {
                    scheme = value;
                }
                break;
        }
    }

    /**
     * Create the http or https server with port.
     *
     * @param req the servlet request for determining the host
     * @return a buffer with a URL until the port
     */
    @SuppressFBWarnings( value = "SERVLET_SERVER_NAME", justification = "Jetty already response with 'Bad Message 400 reason: No Host'" )
    @Nonnull
    StringBuffer getHttpServerPort( @Nonnull HttpServletRequest req ) {
        String header;
        portInHost = true;
        if( ( header = req.getHeader( "Forwarded" ) ) != null ) {
            parseForwardedHeader( header );
        }
        // Read after Forwarded, so a present X-Forwarded-Proto or X-Forwarded-Host replaces the
        // value taken from it.
        if( ( header = req.getHeader( "X-Forwarded-Proto" ) ) != null ) {
            scheme = header;
        }
        if( ( header = req.getHeader( "X-Forwarded-Port" ) ) != null ) {
            port = header;
            portInHost = true;
        }
        // With X-Forwarded-Host, X-Forwarded-Port is dropped unless the host carries its own port;
        // X-Forwarded-Server keeps it.
        if( ( header = req.getHeader( "X-Forwarded-Host" ) ) != null ) {
            host = header;
            portInHost = false;
        } else if( ( header = req.getHeader( "X-Forwarded-Server" ) ) != null ) {
            host = header;
            portInHost = true;
        }

        if( scheme == null ) {
            scheme = req.getScheme();
        }
        // The request's server name and port are used only when the Host header is also missing,
        // and that port is then appended.
        if( host == null ) {
            host = req.getHeader( "Host" );
            if( host == null ) {
                host = req.getServerName();
                port = Integer.toString( req.getServerPort() );
            }
        }

        // More than one colon without a ']' means a bare IPv6 address, so ::1 becomes [::1] and
        // yields no port.
        boolean ipv6 = host.indexOf( ']' ) >= 0;
        if( host.indexOf( ':' ) != host.lastIndexOf( ':' ) && !ipv6 ) {
            host = "[" + host + "]";
        }

        // The port colon is searched after ']' if there is one, otherwise the last colon counts:
        // [::1]:8443 gives port 8443, example.com:8080 gives 8080. A port found here replaces
        // X-Forwarded-Port.
        int portPos = host.indexOf( ']' );
        portPos = portPos < 0 ? host.lastIndexOf( ':' ) : host.indexOf( ':', portPos );
        if( portPos != -1 ) {
            port = host.substring( portPos + 1 );
            host = host.substring( 0, portPos );
            portInHost = true;
        }

        host = host.trim();
        if( port == null ) {
            portInHost = false;
        }
        if( portInHost ) {
            switch( scheme ) {
                case "http":
                    if( "80".equals( port ) ) {
                        portInHost = false;
                    }
                    break;
                case "https":
                    if( "443".equals( port ) ) {
                        portInHost = false;
                    }
                    break;
            }
        }

        StringBuffer result = new StringBuffer();
        result.append( scheme );
        result.append( "://" );
        result.append( host );
        if( portInHost ) {
            result.append( ':' );
            result.append( port );
        }
        return result;
    }

}
