/*
 * Points to one record in a temp file by start offset and byte size; load goes through
 * WriterCleaner to the TempFileExternalDataWriter, which reads and checks the key.
 */
package com.inet.cache.internal;

class FilePositionExternalData<K, V> extends ExternalData<K, V>
{
    private final WriterCleaner<K, V> writer;

    private final long pos;

    private final long size;

    FilePositionExternalData( WriterCleaner<K, V> writer, long pos, long size )
    {
        this.writer = writer;
        this.pos = pos;
        this.size = size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V load( ExternalDataMapEntry<K, V> ref )
    {
        return writer.readEntry( ref, pos );
    }

    @Override
    long getSize()
    {
        return size;
    }
}
