/*
 * Stores and checks the master password as a SHA-256 hash over a random salt followed by the UTF-8
 * password, kept in two places: attributes of the password element in remotelogin.xml and a
 * "hash:salt" Base64 string under the master-password configuration key. getLoginData locates the
 * XML file, and the constructor reads it before loading the configuration pair. setPassword hashes
 * a new password and writes it to both places through saveRemoteLoginXml, or deletes both when
 * given null or an empty string. isCorrectPassword accepts a password matching either stored pair,
 * and the static firstLoad flag limits the logging of the file location.
 */
package com.inet.authentication;

import com.inet.classloader.BaseLocator;
import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.shared.servlet.ServletUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Holds the master password data read from remotelogin.xml and from the configuration.
 */
public class MasterLoginData implements Serializable
{
    /**
     * Global configuration value used only when the constructor gets no Configuration; convert
     * delegates to splitStoredPassword, so a malformed entry yields null rather than an exception.
     */
    private static final ConfigValue<byte[][]> masterPasswordConfig = new ConfigValue<byte[][]>( ConfigKey.MASTER_PASSWORD )
    {
        protected byte[][] parseStoredPassword( @Nonnull String value ) throws IllegalArgumentException
        {
            return splitStoredPassword( value );
        }

        @Override
        protected Object convert( @Nonnull String value ) throws IllegalArgumentException
        {
            return parseStoredPassword( value );
        }
    };

    /** hash-check for the password */
    private byte[] encryptedValue;
    /** Salt for the password hash */
    private byte[] encryptedSalt;

    /** hash value and salt from the configuration */
    private byte[][] passwordHashes;

    /** remotelogin.xml may and should be in this directory */
    private final File installDir;

    /**
     * Configuration that setPassword and saveRemoteLoginXml write to; when null they fall back to
     * the current configuration of the ConfigurationManager.
     */
    @Nullable
    private final Configuration configuration;

    /**
     * Create a new instance and read the password data from the file and the configuration.
     *
     * @param passwordFileURL location of remotelogin.xml file
     * @param installDir the base directory
     * @param config current config or null
     */
    MasterLoginData( URL passwordFileURL, File installDir, @Nullable Configuration config )
    {
        // Both fields must be assigned before readRemoteLoginXml, because a plain "value"
        // attribute in the file triggers setPassword, which saves the file into installDir and
        // writes to the configuration.
        this.installDir = installDir;
        this.configuration = config;
        readRemoteLoginXml( passwordFileURL );
        // Assigned after the file is read, so it replaces the null that setPassword may have set
        // during that read.
        passwordHashes = config == null ? masterPasswordConfig.get()
                                        : splitStoredPassword( config.get( ConfigKey.MASTER_PASSWORD ) );
    }

    /**
     * Return the two hash values from the 'value' string in case it is correct.
     *
     * @param value string from configuration
     * @return Master-Password hash values or null in case the value is not correct
     */
    private static byte[][] splitStoredPassword( @Nullable String value )
    {
        if( value == null )
        {
            return null;
        }
        // The limit of 2 splits only at the first colon, giving the hash at index 0 and the salt
        // at index 1, the order saveRemoteLoginXml writes them in; for example "aGFzaA==:c2FsdA=="
        // gives two decoded arrays, while a string without a colon gives one element and returns
        // null.
        String[] array = value.split( ":", 2 );
        if( array.length == 2 )
        {
            try
            {
                return new byte[][]{ Base64.getDecoder().decode( array[0] ), Base64.getDecoder().decode( array[1] ) };
            }
            catch( Exception e )
            {
                // Invalid Base64 in either part is logged and treated like a missing password
                // instead of failing the caller.
                LoginProcessor.LOGGER.error( e );
            }
        }
        return null;
    }

    /**
     * Reads a password from an XML file.
     *
     * @param url - location of the password file
     */
    @SuppressFBWarnings( value = { "XXE_DOCUMENT", "URLCONNECTION_SSRF_FD" },
                         justification = "By same software created document will be parsed." )
    private void readRemoteLoginXml( URL url )
    {
        if( url != null )
        {
            InputStream xmlStream = null;
            try
            {
                DocumentBuilderFactory factory = LoaderUtils.newDocumentBuilderFactory();
                DocumentBuilder builder = factory.newDocumentBuilder();
                xmlStream = url.openStream();
                Document document = builder.parse( xmlStream );
                // Only the first password element below the root is used; any further ones are
                // ignored.
                Node pw = document.getDocumentElement().getElementsByTagName( "password" ).item( 0 );

                if( pw != null )
                {
                    NamedNodeMap atts = pw.getAttributes();
                    if( atts != null )
                    {
                        for( int i = 0; i < atts.getLength(); i++ )
                        {
                            Node attr = atts.item( i );
                            // Attribute names are compared without regard to case, so
                            // "EncryptedValue" is accepted as well.
                            if( attr.getNodeName().equalsIgnoreCase( "encryptedvalue" ) )
                            {
                                encryptedValue = Base64.getDecoder().decode( attr.getNodeValue().trim() );
                            }
                            if( attr.getNodeName().equalsIgnoreCase( "encryptedsalt" ) )
                            {
                                encryptedSalt = Base64.getDecoder().decode( attr.getNodeValue().trim() );
                            }
                            if( attr.getNodeName().equalsIgnoreCase( "value" ) )
                            {
                                // A "value" attribute holds a password encrypted with Encryption;
                                // it is decrypted and passed to setPassword, which replaces the
                                // file with a hashed and salted version.
                                setPassword( Encryption.decrypt( attr.getNodeValue().trim() ) );
                            }
                        }
                    }
                }
            }
            catch( ParserConfigurationException ex )
            {
                // Parse and read failures are only logged, leaving the file-based fields null so
                // that only the configuration pair can count as a password.
                LoginProcessor.LOGGER.error( ex );
            }
            catch( SAXException ex )
            {
                LoginProcessor.LOGGER.error( ex );
            }
            catch( IOException ex )
            {
                LoginProcessor.LOGGER.error( ex );
            }
            finally
            {
                if( xmlStream != null )
                {
                    try
                    {
                        xmlStream.close();
                    }
                    catch( IOException e )
                    {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Return true if the password is set.
     *
     * @return true, if the password is set
     */
    public boolean isPasswordSet()
    {
        // A configuration pair is enough on its own; the file pair counts only when both its hash
        // and salt are non-empty.
        if( passwordHashes != null )
        {
            return true;
        }
        if( encryptedValue != null && encryptedValue.length > 0 && encryptedSalt != null && encryptedSalt.length > 0 )
        {
            return true;
        }

        return false;
    }

    /**
     * Sets a password. All previous passwords are discarded.
     *
     * @param value - new password, null to delete password
     * @return null or the exception that occurred
     */
    public Exception setPassword( String value )
    {
        if( value != null && value.length() != 0 )
        {
            SecureRandom secureRandom = new SecureRandom();
            // A new 20-byte salt is drawn on each call, so setting the same password twice stores
            // different hashes.
            byte[] salt = new byte[20];
            secureRandom.nextBytes( salt );

            MessageDigest md;
            try
            {
                md = MessageDigest.getInstance( "SHA-256" );
            }
            catch( NoSuchAlgorithmException e )
            {
                LoginProcessor.LOGGER.error( e );
                return e;
            }
            md.reset();
            md.update( salt );
            // The digest covers the salt followed by the UTF-8 bytes of the password, giving 32
            // bytes; isCorrectPassword repeats this with the stored salt.
            byte[] value2 = md.digest( value.getBytes( StandardCharsets.UTF_8 ) );

            this.encryptedSalt = salt;
            this.encryptedValue = value2;
            // The configuration pair is cleared here because saveRemoteLoginXml writes the new one
            // to the configuration, not to this field.
            this.passwordHashes = null;

            // Setting the flag makes the next getLoginData log the file location again.
            firstLoad = true;
            return saveRemoteLoginXml();
        }
        // delete password now
        encryptedSalt = null;
        encryptedValue = null;
        passwordHashes = null;
        // The result of delete is not checked, so the method returns null even if the file stays
        // on disk.
        new File( installDir, "remotelogin.xml" ).delete();

        Configuration config = this.configuration;
        if( config == null )
        {
            config = ConfigurationManager.getInstance().getCurrent();
        }
        // Storing null under the key removes the configuration pair as well.
        config.put( ConfigKey.MASTER_PASSWORD.getKey(), null );
        return null;
    }

    /**
     * Returns true if the password matches the set password.
     *
     * @param password - password that the user entered
     * @return true, if the entered password is correct
     */
    public boolean isCorrectPassword( String password )
    {
        // The password must not be null, because its bytes are read directly in both branches
        // below.
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance( "SHA-256" );
        }
        catch( NoSuchAlgorithmException e )
        {
            LoginProcessor.LOGGER.error( e );
            return false;
        }

        // The configuration pair is tried first; on a mismatch the file pair is still checked, so
        // either password is accepted.
        if( passwordHashes != null )
        {
            md.reset();
            md.update( passwordHashes[1] );
            byte[] value = md.digest( password.getBytes( StandardCharsets.UTF_8 ) );

            if( Arrays.equals( value, passwordHashes[0] ) )
            {
                return true;
            }
        }
        if( encryptedSalt != null && encryptedValue != null )
        {
            md.reset();
            md.update( encryptedSalt );
            byte[] value = md.digest( password.getBytes( StandardCharsets.UTF_8 ) );

            return Arrays.equals( value, encryptedValue );
        }

        return false;
    }

    /**
     * Saves the remote login data. To prevent data loss a backup is created in case saving failes.
     *
     * @return null or the exception that occurred
     */
    private Exception saveRemoteLoginXml()
    {
        File xmlFile = new File( installDir, "remotelogin.xml" );
        File backup = new File( installDir, "remotelogin.xml.backup" );

        // The existing file is moved aside first, so a failed write can be rolled back; if the
        // rename fails nothing is written and an IOException is returned.
        if( xmlFile.exists() )
        {
            if( !xmlFile.renameTo( backup ) )
            {
                return new IOException( "Creating backup failed" );
            }
            xmlFile = new File( installDir, "remotelogin.xml" );
        }

        if( LoginProcessor.LOGGER.isInfo() )
        {
            LoginProcessor.LOGGER.info( "Saving remotelogin.xml at " + xmlFile.getAbsolutePath() );
        }

        String value64 = Base64.getEncoder().encodeToString( encryptedValue );
        String salt64 = Base64.getEncoder().encodeToString( encryptedSalt );
        Configuration config = this.configuration == null ? ConfigurationManager.getInstance().getCurrent()
                                                          : this.configuration;

        PrintWriter out = null;
        boolean error = false;
        try
        {
            FileOutputStream fos = new FileOutputStream( xmlFile );
            UTF8StreamWriter writer = new UTF8StreamWriter( fos );
            out = new PrintWriter( writer, true );

            // The attribute names written here are the ones readRemoteLoginXml looks for, and both
            // values use the same Base64 encoding it decodes.
            out.print( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
            out.print( "<remoteinterface>\n" );
            out.print( "\t<password" );

            out.print( " " );
            out.print( "encryptedvalue=\"" );
            out.print( value64 );
            out.print( "\" " );
            out.print( "encryptedsalt=\"" );
            out.print( salt64 );
            out.print( "\" " );

            out.print( "/>\n" );
            out.print( "</remoteinterface>" );
            out.close();
        }
        catch( Exception e )
        {
            error = true;
            LoginProcessor.LOGGER.error( e );
            return e;
        }
        finally
        {
            // Runs in finally, so the configuration gets the "hash:salt" entry whether or not the
            // file write succeeded, in the order splitStoredPassword expects.
            config.put( ConfigKey.MASTER_PASSWORD.getKey(), value64 + ":" + salt64 );
            if( out != null )
            {
                out.close();
            }
            if( error )
            {
                // On a failed write the partial file is removed and the backup renamed back to
                // restore the previous file.
                if( xmlFile.exists() )
                {
                    xmlFile.delete();
                }
                if( backup.exists() )
                {
                    backup.renameTo( xmlFile );
                }
            }
        }
        // Reached only after a successful write, so the backup is no longer needed.
        if( backup.exists() )
        {
            backup.delete();
        }
        return null;
    }

    /**
     * Starts true and is cleared by the first getLoginData; setPassword sets it again so that the
     * next load logs where the file is read from.
     */
    private static boolean firstLoad = true;

    /**
     * Reads login data from remotelogin.xml.
     *
     * @return the login data
     */
    public static MasterLoginData getLoginData()
    {
        // Passing null makes the constructor take the hashes from the global configuration value
        // and makes writes go to the current configuration.
        return getLoginData( null );
    }

    /**
     * Reads login data from remotelogin.xml.
     *
     * @param config to use
     * @return the login data
     */
    public static MasterLoginData getLoginData( @Nullable Configuration config )
    {
        URL loginXmlURL = null;
        try
        {
            // A MalformedURLException from the lookup is swallowed below, leaving the URL null and
            // the instance with only configuration data.
            loginXmlURL = findRemoteLoginUrl();

            if( firstLoad )
            {
                firstLoad = false;
                if( LoginProcessor.LOGGER.isInfo() )
                {
                    if( loginXmlURL == null )
                    {
                        LoginProcessor.LOGGER.info( "No remotelogin.xml found." );
                    }
                    else
                    {
                        LoginProcessor.LOGGER.info( "Reading remotelogin.xml from: " + loginXmlURL.toExternalForm() );
                    }
                }
            }
        }
        catch( MalformedURLException e )
        {
            // ignore, the URL stays null
        }

        File installDir = null;
        try
        {
            if( loginXmlURL != null )
            {
                // installDir is the parent of the located file; if the URL cannot be turned into a
                // file, for example a servlet context resource, it stays null and new File(null,
                // "remotelogin.xml") later resolves against the working directory.
                installDir = IOFunctions.getFile( loginXmlURL ).getParentFile();
            }
        }
        catch( Exception e )
        {
            // ignore
        }

        return new MasterLoginData( loginXmlURL, installDir, config );
    }

    private static URL findRemoteLoginUrl() throws MalformedURLException
    {
        boolean exist = false;
        // Looked up in the working directory first, then in the base directory, then as a servlet
        // context resource.
        File xmlFile = new File( "remotelogin.xml" );
        try
        {
            // An exception from exists is treated as the file not being there.
            exist = xmlFile.exists();
        }
        catch( Exception e )
        {
            // ignore
        }

        if( !exist )
        {
            ResourceFile baseDirectory = BaseLocator.getBaseDirectory();
            // A base directory that is not file-based gives a null parent, which makes this second
            // check look in the working directory again.
            File baseDir = baseDirectory instanceof FileResourceFile ? ((FileResourceFile)baseDirectory).getFile()
                                                                     : null;
            xmlFile = new File( baseDir, "remotelogin.xml" );
            if( firstLoad && LoginProcessor.LOGGER.isInfo() )
            {
                LoginProcessor.LOGGER.info( "baseDirectory: " + (baseDir == null ? "null" : baseDir.getAbsolutePath()) );
            }
            try
            {
                exist = xmlFile.exists();
            }
            catch( Exception e1 )
            {
                // ignore
            }
        }
        if( !exist )
        {
            if( ServletUtils.getServletContext() != null )
            {
                // getResource yields null when the context has no such resource, so the method can
                // still return null here.
                return ServletUtils.getServletContext().getResource( "/remotelogin.xml" );
            }

            return null;
        }
        return xmlFile.toURI().toURL();
    }
}
