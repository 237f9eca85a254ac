package com.inet.persistence.crypto;

import com.inet.error.ErrorCode;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.RandomAccessRead;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;

/**
 * An encrypted view of a {@link PersistenceEntry}. Values are encrypted when written and decrypted when read, with the
 * registered {@link CryptoAlgorithmFactory}; each value starts with its own random initialization vector. Paths stay
 * plain. Children and parents are encrypted views with the same key.
 */
public class CryptoPersistenceEntry extends PersistenceEntry
{
    private static final SecureRandom    RANDOM = new SecureRandom();

    @Nonnull
    private final PersistenceEntry       entry;

    @Nonnull
    private final CryptoAlgorithmFactory factory;

    @Nonnull
    private final SecretKey              key;

    /**
     * Create the encrypted view.
     *
     * @param entry the entry that holds the encrypted values
     * @param password the password
     * @param salt the salt
     * @throws IllegalStateException if no algorithm is registered or the key can not be created
     */
    public CryptoPersistenceEntry( @Nonnull PersistenceEntry entry, char[] password, byte @Nonnull [] salt ) throws IllegalStateException
    {
        this.entry = entry;
        factory = ServerPluginManager.getInstance().getSingleInstance( CryptoAlgorithmFactory.class );
        try
        {
            key = factory.createKey( password, salt );
        }
        catch( GeneralSecurityException ex )
        {
            throw new IllegalStateException( ex );
        }
    }

    private CryptoPersistenceEntry( @Nonnull PersistenceEntry entry, @Nonnull CryptoAlgorithmFactory factory, @Nonnull SecretKey key )
    {
        this.entry = entry;
        this.factory = factory;
        this.key = key;
    }

    /**
     * Wrap another entry with the same key.
     *
     * @param other the entry
     * @return the encrypted view
     */
    @Nonnull
    private CryptoPersistenceEntry wrap( @Nonnull PersistenceEntry other )
    {
        return new CryptoPersistenceEntry( other, factory, key );
    }

    @Override
    @Nonnull
    public String getPath()
    {
        return entry.getPath();
    }

    @Override
    @Nonnull
    public PersistenceEntry resolve( @Nonnull String child ) throws NullPointerException, IllegalArgumentException
    {
        return wrap( entry.resolve( child ) );
    }

    @Override
    @Nullable
    public PersistenceEntry getParent()
    {
        PersistenceEntry parent = entry.getParent();
        return parent == null ? null : wrap( parent );
    }

    @Override
    @Nullable
    public RandomAccessRead getRandomAccessRead()
    {
        byte[] bytes = getBytes();
        return bytes == null ? null : RandomAccessRead.wrap( bytes );
    }

    @Override
    public boolean exists()
    {
        return entry.exists();
    }

    @Override
    @Nonnull
    public List<@Nonnull PersistenceEntry> getChildren()
    {
        List<@Nonnull PersistenceEntry> children = new ArrayList<>();
        for( PersistenceEntry child : entry.getChildren() )
        {
            children.add( wrap( child ) );
        }
        return children;
    }

    @Override
    @Nonnull
    public Stream<@Nonnull PersistenceEntry> walk( @Nonnull String pattern )
    {
        return entry.walk( pattern ).map( this::wrap );
    }

    @Override
    @Nullable
    public String getString()
    {
        byte[] bytes = getBytes();
        return bytes == null ? null : new String( bytes, StandardCharsets.UTF_8 );
    }

    @Override
    public void setString( @Nonnull String value ) throws NullPointerException
    {
        setBytes( value.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * {@inheritDoc} Throws an IOException, undeclared, if the value can not be decrypted, e.g. with a wrong password.
     */
    @Override
    public byte @Nullable [] getBytes()
    {
        try( InputStream input = getInputStream() )
        {
            return input == null ? null : input.readAllBytes();
        }
        catch( IOException ex )
        {
            throw ErrorCode.throwAny( ex );
        }
    }

    @Override
    public void setBytes( byte @Nonnull [] bytes ) throws NullPointerException
    {
        try( OutputStream output = getOutputStream() )
        {
            output.write( bytes );
        }
        catch( IOException ex )
        {
            ErrorCode.throwAny( ex );
        }
    }

    /**
     * {@inheritDoc} Reading throws an IOException if the value can not be decrypted, e.g. with a wrong password.
     */
    @Override
    @Nullable
    public InputStream getInputStream()
    {
        InputStream input = entry.getInputStream();
        if( input == null )
        {
            return null;
        }
        try
        {
            byte[] iv = input.readNBytes( factory.getIvLength() );
            return new CipherInputStream( input, factory.createCipher( Cipher.DECRYPT_MODE, key, iv ) );
        }
        catch( IOException | GeneralSecurityException ex )
        {
            try
            {
                input.close();
            }
            catch( IOException ex2 )
            {
                ex.addSuppressed( ex2 );
            }
            throw ErrorCode.throwAny( ex );
        }
    }

    @Override
    public void setInputStream( @Nonnull InputStream inputStream ) throws NullPointerException
    {
        try( OutputStream output = getOutputStream() )
        {
            inputStream.transferTo( output );
        }
        catch( IOException ex )
        {
            ErrorCode.throwAny( ex );
        }
    }

    @Override
    @Nonnull
    public OutputStream getOutputStream()
    {
        byte[] iv = new byte[factory.getIvLength()];
        RANDOM.nextBytes( iv );
        try
        {
            Cipher cipher = factory.createCipher( Cipher.ENCRYPT_MODE, key, iv );
            OutputStream output = entry.getOutputStream();
            try
            {
                output.write( iv );
            }
            catch( IOException ex )
            {
                try
                {
                    output.close();
                }
                catch( IOException ex2 )
                {
                    ex.addSuppressed( ex2 );
                }
                throw ex;
            }
            return new CipherOutputStream( output, cipher );
        }
        catch( IOException | GeneralSecurityException ex )
        {
            throw ErrorCode.throwAny( ex );
        }
    }

    /**
     * The size of the decrypted value; it is read to know it.
     *
     * @return the size
     */
    @Override
    public long size()
    {
        byte[] bytes = getBytes();
        return bytes == null ? 0 : bytes.length;
    }

    @Override
    public void deleteTree()
    {
        entry.deleteTree();
    }

    @Override
    public void deleteValue()
    {
        entry.deleteValue();
    }

    @Override
    public long lastModified()
    {
        return entry.lastModified();
    }

    @Override
    public void moveTo( @Nonnull String newPath ) throws IllegalStateException, IllegalArgumentException
    {
        entry.moveTo( newPath );
    }
}
