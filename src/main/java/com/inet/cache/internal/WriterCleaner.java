package com.inet.cache.internal;

import com.inet.cache.shutdown.ShutdownManager;

/**
 * All {@link FilePositionExternalData} hold a reference to this object, so the writer is not closed
 * while such an {@link ExternalData} object is still reachable.
 */
class WriterCleaner<K, V>
{
    private final TempFileExternalDataWriter<K, V> writer;

    WriterCleaner( TempFileExternalDataWriter<K, V> writer )
    {
        this.writer = writer;
    }

    V readEntry( ExternalDataMapEntry<K, V> ref, long pos )
    {
        return writer.readEntry( ref, pos );
    }

    /**
     * Close and remove the temp file if this object is finalized.
     */
    @Override
    protected void finalize()
    {
        // Runs once no FilePositionExternalData and no writer field reaches this object; then the
        // writer is also removed from ShutdownManager.
        writer.onShutdown();
        ShutdownManager.remove( writer );
    }
}
