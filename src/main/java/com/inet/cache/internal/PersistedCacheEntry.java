package com.inet.cache.internal;

import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.classloader.LoaderUtils;
import com.inet.persistence.PersistenceEntry;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The persisted part
 */
public class PersistedCacheEntry extends CacheEntry
{

    private PersistenceEntry entry;

    private String keyValue;

    /**
     * Byte count of the stored data, including the class name header.
     */
    private long size;

    /**
     * Creates a new instance.
     */
    public PersistedCacheEntry( PersistenceEntry entry, String keyValue, long size )
    {
        super();
        this.entry = entry;
        this.keyValue = keyValue;
        this.size = size;
    }

    /**
     * Load the value from the persistence.
     * 
     * @param key the entry of the key
     * @return the loaded value
     * @throws CacheLoadException on error
     */
    public InetSerializable loadValue( CacheKeyedEntry<PersistenceKey, InetSerializable> key ) throws CacheLoadException
    {
        try( InputStream fileInput = entry.resolve( keyValue ).getInputStream() )
        {
            // Same layout as PersistenceCacheStore.write(): a one-byte name length, the UTF-8
            // class name, then the serializer data.
            int cnLength = fileInput.read(); // the length of the class name is stored in the first byte
            byte[] classNameBytes = new byte[cnLength];
            fileInput.readNBytes( classNameBytes, 0, cnLength );
            String className = new String( classNameBytes, StandardCharsets.UTF_8 );
            // The class is resolved on every load, and the serializer needs a public no-arg
            // constructor.
            InetSerializer ser = (InetSerializer)LoaderUtils.classForName( className, null ).newInstance();
            return ser.read( fileInput );
        }
        catch( Exception ex )
        {
            // Any failure is reported with the key of the entry.
            throw new CacheLoadException( key.getKey(), ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    long getSize()
    {
        return size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void clear()
    {
        // Deletes the stored value of this key from the persistence.
        entry.resolve( keyValue ).deleteValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( CacheKeyedEntry key ) throws CacheLoadException
    {
        return loadValue( key );
    }
}
