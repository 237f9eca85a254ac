/*
 * Logs a user in by the client certificate that the servlet container puts in a request attribute.
 * The subject of the first certificate is parsed as an LDAP name, and the value of a CN part
 * becomes the login ID. createLoginProcessor does this for each request. create gives a processor
 * without a login ID. The inner processor reports no roles, and when it is made with
 * onlyAllowLogin it never allows an account to be created.
 */
package com.inet.authentication.base;

import com.inet.authentication.ActiveAuthenticationProvider;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.SystemAuthenticationProvider;

import jakarta.servlet.http.HttpServletRequest;

import java.security.cert.X509Certificate;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * The login with a client certificate that the servlet container has verified: the common name (CN) of the
 * certificate's subject is the login ID.
 */
public class BouncyCastleAuthenticatorProvider implements SystemAuthenticationProvider, ActiveAuthenticationProvider
{
    /**
     * The request attribute in which the servlet container hands over the client certificates.
     */
    private static final String CERTIFICATES = "jakarta.servlet.request.X509Certificate";

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String name()
    {
        return "certificate";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 50;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public LoginProcessor create( @Nonnull AuthenticationDescription description )
    {
        // No login ID here, and LoginManager.login refuses any processor whose getLoginID is null,
        // so such a processor cannot log anyone in by itself.
        return new CertificateLoginProcessor( description, null, false );
    }

    /**
     * Create the login of the client certificate of a request; the Authorization header is not used.
     */
    @Override
    @Nullable
    public LoginProcessor createLoginProcessor( @Nonnull AuthenticationDescription description, @Nullable String loginID, HttpServletRequest request,
                                                boolean onlyAllowLogin )
    {
        // A missing request, an attribute that is no certificate array, or an empty array all give
        // null, so LoginManager asks the next provider by priority.
        Object certificates = request == null ? null : request.getAttribute( CERTIFICATES );
        if( !(certificates instanceof X509Certificate[]) || ((X509Certificate[])certificates).length == 0 )
        {
            return null;
        }
        try
        {
            // Only the first certificate of the array is read, and its subject in RFC 2253 form is
            // what LdapName parses.
            LdapName subject = new LdapName( ((X509Certificate[])certificates)[0].getSubjectX500Principal().getName() );
            for( Rdn rdn : subject.getRdns() )
            {
                // The type is compared ignoring case, so "cn" matches as well; for the subject
                // "CN=jdoe,O=Example" the login ID is "jdoe".
                if( "CN".equalsIgnoreCase( rdn.getType() ) )
                {
                    return new CertificateLoginProcessor( description, rdn.getValue().toString(), onlyAllowLogin );
                }
            }
        }
        catch( InvalidNameException e )
        {
            // A subject that cannot be parsed is logged only at debug level and is handled like a
            // request without a certificate.
            LoginProcessor.LOGGER.debug( e );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getDisplayName( @Nullable Map<String, String> settings )
    {
        return LoginApiAccessor.I18N.getMsg( "bouncycastleauthenticator.displayname" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public AuthenticationDescription getAuthenticationDescription( @Nonnull Map<String, String> settings, boolean activeOnly, boolean log )
    {
        return new AuthenticationDescription( this, settings, name(), AuthenticationDescription.BasicSupport.No );
    }

    /**
     * The login of a certificate's common name.
     */
    private static class CertificateLoginProcessor extends LoginProcessor
    {
        @Nullable
        private final String loginID;

        /**
         * Taken from the caller; true forbids creating an account for a common name that has none.
         */
        private final boolean onlyAllowLogin;

        CertificateLoginProcessor( AuthenticationDescription description, @Nullable String loginID, boolean onlyAllowLogin )
        {
            super( description );
            this.loginID = loginID;
            this.onlyAllowLogin = onlyAllowLogin;
        }

        @Override
        @Nonnull
        public String getLoginSource()
        {
            AuthenticationDescription description = getAuthenticationDescription();
            // Falls back to the same name that the provider reports when the processor has no
            // description.
            return description != null ? description.getName() : "certificate";
        }

        @Override
        @Nullable
        public String getLoginID()
        {
            return loginID;
        }

        @Override
        protected boolean isCreateUserAccountSupported()
        {
            // An account can be created only if this flag is off and the base class allows it too.
            return !onlyAllowLogin && super.isCreateUserAccountSupported();
        }

        @Override
        public boolean supportsRoles()
        {
            // This login carries no roles, so every role check below fails.
            return false;
        }

        @Override
        public boolean isWebUserInRole( String roleName )
        {
            return false;
        }
    }
}
