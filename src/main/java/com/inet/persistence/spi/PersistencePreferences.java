/*
 * Builds a java.util.prefs node tree on top of Persistence entries. The root node maps to the
 * entry "preferences", and each child node resolves its entry under its parent's entry by node
 * name. Each node's key/value pairs live in a PreferenceStore, which holds them in memory and
 * writes them as JSON. Stores sit in one shared timed cache keyed by the node's absolute path, and
 * getStore loads a store whenever the cache misses. A store is written back when the node is
 * flushed or synced, when it times out of the cache, and at shutdown; it is dropped from the cache
 * on sync or node removal.
 */
package com.inet.persistence.spi;

import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.MemoryStoreMap;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

import javax.annotation.Nonnull;

/**
 * A simple {@link java.util.prefs.Preferences} using the {@link Persistence}.
 */
public class PersistencePreferences extends AbstractPreferences
{

    /**
     * One cache shared by every instance and keyed only by absolutePath(), so every node in any
     * tree with the same path uses the same store.
     */
    private static final MemoryStoreMap<String, PreferenceStore> cache = new MemoryStoreMap<>( 60, false );
    /**
     * Runs once when the class loads, so both hooks are registered a single time for the shared
     * cache.
     */
    static
    {
        // stores that time out of the cache are saved to the persistence
        cache.addTimeoutListener( new CacheTimeoutListener()
            {
                public void flushEntry( String key, PreferenceStore value )
                {
                    // flush writes only if the store changed, so an unchanged store that times out
                    // costs no persistence write.
                    value.flush();
                }

                @Override
                public void timeout( Object key, Object value )
                {
                    flushEntry( (String)key, (PreferenceStore)value );
                }
            } );
        ShutdownManager.add( new ShutdownFinalizer()
            {
                @Override
                public void onShutdown()
                {
                    // Walks every store still cached when the process shuts down, so changes not
                    // yet flushed are written before exit.
                    for( Map.Entry<String, PreferenceStore> entry : cache.entrySet() )
                    {
                        entry.getValue().flush();
                    }
                }
            } );
    }

    /**
     * Not final because syncSpi replaces it with the result of resolving an empty name on it.
     */
    @Nonnull
    private PersistenceEntry entry;
    private final boolean userNode;

    /**
     * Create a new preferences object
     * 
     * @param persistence the persistence to use.
     * @param userNode true, if its a user like node
     */
    public PersistencePreferences( Persistence persistence, boolean userNode )
    {
        // A null parent with the name "" is how AbstractPreferences marks the root; its
        // absolutePath() is "/".
        super( null, "" );
        this.entry = persistence.resolve( "preferences" );
        this.userNode = userNode;
    }

    /**
     * @param parent the parent
     * @param nodeName the name
     */
    private PersistencePreferences( @Nonnull PersistencePreferences parent, @Nonnull String nodeName )
    {
        super( parent, nodeName );
        // The child's entry path follows the node path, e.g. node "a" under node "x" uses entry
        // "preferences/x/a".
        this.entry = parent.entry.resolve( nodeName );
        this.userNode = parent.userNode;

        // preload the store of this node
        getStore();
    }

    @Override
    public boolean isUserNode()
    {
        return userNode;
    }

    private @Nonnull
    PersistenceEntry getEntry()
    {
        return entry;
    }

    /**
     * A cache miss builds a new PreferenceStore, which reads the entry's JSON and writes an empty
     * map back when nothing could be read. The store is then cached under this node's path, so
     * later calls reuse it until it times out or is removed.
     */
    private @Nonnull
    PreferenceStore getStore()
    {
        PreferenceStore store = cache.get( absolutePath() );
        if( store == null )
        {
            store = new PreferenceStore( getEntry() );
            cache.put( absolutePath(), store );
        }
        return store;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.AbstractPreferences#putSpi(java.lang.String, java.lang.String)
     */
    @Override
    protected void putSpi( String key, String value )
    {
        getStore().put( key, value );
    }

    @Override
    protected String getSpi( String key )
    {
        return getStore().get( key );
    }

    @Override
    protected void removeSpi( String key )
    {
        getStore().remove( key );
    }

    @Override
    protected void removeNodeSpi() throws BackingStoreException
    {
        // First the cached stores of this node and every descendant are dropped, then the entry
        // tree is deleted. The stores are dropped without flushing, so no later timeout or
        // shutdown flush can write them back over the deleted tree.
        String path = absolutePath();
        cache.remove( path );
        // The trailing '/' makes the prefix match only descendants; removing "/a" drops "/a/b" but
        // not the sibling "/ab".
        path += '/';
        for( Iterator<String> it = cache.keySet().iterator(); it.hasNext(); )
        {
            if( it.next().startsWith( path ) )
            {
                it.remove();
            }
        }
        entry.deleteTree();
    }

    @Override
    protected String[] keysSpi() throws BackingStoreException
    {
        Set<String> keys = getStore().keySet();
        return keys.toArray( new String[keys.size()] );
    }

    @Override
    protected String[] childrenNamesSpi() throws BackingStoreException
    {
        // Child names come from the persistence entries, not from the cache.
        List<PersistenceEntry> nodes = getEntry().getChildren();
        String[] names = new String[nodes.size()];
        for( int i = 0; i < names.length; i++ )
        {
            names[i] = nodes.get( i ).getName();
        }
        return names;
    }

    @Override
    protected AbstractPreferences childSpi( String name )
    {
        // The private constructor preloads this child's store, so a node that is new gets an empty
        // map written to its entry at once.
        return new PersistencePreferences( this, name );
    }

    @Override
    protected void syncSpi() throws BackingStoreException
    {
        entry = entry.resolve( "" );
        // Flushes any cached store and then drops it, so the next access reloads the values from
        // persistence. A node with nothing cached writes nothing.
        PreferenceStore store = cache.get( absolutePath() );
        if( store != null )
        {
            store.flush();
        }
        cache.remove( absolutePath() );
    }

    @Override
    protected void flushSpi() throws BackingStoreException
    {
        // Unlike syncSpi, this goes through getStore, so a node with no cached store first loads
        // one before the flush.
        getStore().flush();
    }

}
