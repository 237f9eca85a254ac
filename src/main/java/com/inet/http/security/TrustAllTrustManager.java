package com.inet.http.security;

import java.security.cert.X509Certificate;

import javax.annotation.Nonnull;
import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that trusts every certificate, for connections to servers whose certificate can not be checked,
 * for example self-signed ones.
 */
public class TrustAllTrustManager implements X509TrustManager
{
    /**
     * Accepts every client certificate.
     *
     * @param chain the certificate chain of the client
     * @param authType the authentication type
     */
    @Override
    public void checkClientTrusted( X509Certificate[] chain, String authType )
    {
        // every certificate is trusted
    }

    /**
     * Accepts every server certificate.
     *
     * @param chain the certificate chain of the server
     * @param authType the authentication type
     */
    @Override
    public void checkServerTrusted( X509Certificate[] chain, String authType )
    {
        // every certificate is trusted
    }

    /**
     * No issuer is named, since every one is accepted.
     *
     * @return an empty array
     */
    @Override
    public @Nonnull X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }
}
