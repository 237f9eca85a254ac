package com.inet.shared.utils;

import com.inet.http.security.TrustAllTrustManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * TrustAllSSLSocketFactory is a SSLSocketFactory instance that trusts all certificates.
 */
public class TrustAllSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    /**
     * Creates a new instance. Set up a SSLSocketFactory using the {@link TrustAllTrustManager}.
     * 
     * @throws NoSuchAlgorithmException
     *             if the TLS algorithm could not be found
     * @throws KeyManagementException
     *             if the SSL context could not be initialized
     */
    public TrustAllSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance( "TLS" );
        context.init( null, getTrustManagers(), null );
        this.delegate = context.getSocketFactory();
    }

    /**
     * Gets the default TrustAllSSLSocketFactory.
     * 
     * @return the default TrustAllSSLSocketFactory
     */
    public static SocketFactory getDefault() {
        try {
            return new TrustAllSSLSocketFactory();
        } catch( Exception e ) {
            throw new RuntimeException( e );
        }
    }

    /**
     * Gets the TrustManager that trust all certificates.
     * 
     * @return a array with a TrustAllTrustManager
     */
    protected TrustManager[] getTrustManagers() {
        return new TrustManager[]{ new TrustAllTrustManager() };
    }

    @Override
    public Socket createSocket( Socket s, String host, int port, boolean autoClose ) throws IOException {
        return delegate.createSocket( s, host, port, autoClose );
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket( String host, int port ) throws IOException, UnknownHostException {
        return delegate.createSocket( host, port );
    }

    @Override
    public Socket createSocket( InetAddress host, int port ) throws IOException {
        return delegate.createSocket( host, port );
    }

    @Override
    public Socket createSocket( String host, int port, InetAddress localHost, int localPort ) throws IOException, UnknownHostException {
        return delegate.createSocket( host, port, localHost, localPort );
    }

    @Override
    public Socket createSocket( InetAddress address, int port, InetAddress localAddress, int localPort ) throws IOException {
        return delegate.createSocket( address, port, localAddress, localPort );
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

}
