/*
 * Wraps any Preferences and runs each call on it inside a synchronized block on one static lock.
 * Calls made through any wrapper, on any node of any tree, therefore run one at a time across the
 * whole process. Most methods only forward to the wrapped node. node also checks the name in debug
 * mode and wraps the child it returns, so navigating down keeps the locking. sync swallows backing
 * store errors. Because the lock is public, outside code can synchronize on it to make several
 * calls one atomic step.
 */
package com.inet.persistence.spi;

import com.inet.lib.util.DebugUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.prefs.BackingStoreException;
import java.util.prefs.NodeChangeListener;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

/**
 * A simple {@link Preferences}-wrapper to prevent multithreading issues. In general the {@link Preferences} are also thread safe, but this depends on the implementation.
 * Using this wrapper guarantees that every access is serialized by a single global lock.
 */
public class SynchronizedPreferences extends Preferences
{

    /**
     * The lock that is used for the offered preferences
     */
    public static final Object lock = new Object();

    /**
     * All real work happens here; calls made on this object directly, not through the wrapper, do
     * not take the lock.
     */
    private final Preferences delegate;

    /**
     * @param prefs the preferences to wrap
     */
    public SynchronizedPreferences( Preferences prefs )
    {
        // There is no null check; a null prefs fails with NullPointerException on the first
        // forwarded call.
        delegate = prefs;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#absolutePath()
     */
    @Override
    public String absolutePath()
    {
        // Reads take the lock too, so they never overlap another thread's write through a wrapper.
        synchronized( lock )
        {
            return delegate.absolutePath();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#addNodeChangeListener(java.util.prefs.NodeChangeListener)
     */
    @Override
    public void addNodeChangeListener( NodeChangeListener ncl )
    {
        // The listener is registered on the wrapped node.
        synchronized( lock )
        {
            delegate.addNodeChangeListener( ncl );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#addPreferenceChangeListener(java.util.prefs.PreferenceChangeListener)
     */
    @Override
    public void addPreferenceChangeListener( PreferenceChangeListener pcl )
    {
        synchronized( lock )
        {
            delegate.addPreferenceChangeListener( pcl );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#childrenNames()
     */
    @Override
    public String[] childrenNames() throws BackingStoreException
    {
        // Returns names only; node(name) gives the child wrapped in the same lock.
        synchronized( lock )
        {
            return delegate.childrenNames();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#clear()
     */
    @Override
    public void clear() throws BackingStoreException
    {
        synchronized( lock )
        {
            // The whole clear runs in one lock hold, so other wrapper callers see either all keys
            // of this node or none.
            delegate.clear();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#exportNode(java.io.OutputStream)
     */
    @Override
    public void exportNode( OutputStream os ) throws IOException, BackingStoreException
    {
        synchronized( lock )
        {
            // The XML is written to the stream while the global lock is held, so a slow stream
            // stalls every other wrapper call in the process.
            delegate.exportNode( os );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#exportSubtree(java.io.OutputStream)
     */
    @Override
    public void exportSubtree( OutputStream os ) throws IOException, BackingStoreException
    {
        synchronized( lock )
        {
            // Holds the lock for the traversal of the whole subtree, which can block other threads
            // longer than a single-node call.
            delegate.exportSubtree( os );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#flush()
     */
    @Override
    public void flush() throws BackingStoreException
    {
        synchronized( lock )
        {
            // Any write to the backing store made by the flush also runs under the lock.
            delegate.flush();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#get(java.lang.String, java.lang.String)
     */
    @Override
    public String get( String key, String def )
    {
        synchronized( lock )
        {
            // Lookup and the fallback to def happen in one lock hold; the delegate returns def
            // when the key is absent.
            return delegate.get( key, def );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#getBoolean(java.lang.String, boolean)
     */
    @Override
    public boolean getBoolean( String key, boolean def )
    {
        synchronized( lock )
        {
            // The delegate parses the stored string; doing it under the lock keeps lookup and
            // parse as one step.
            return delegate.getBoolean( key, def );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#getByteArray(java.lang.String, byte[])
     */
    @Override
    public byte[] getByteArray( String key, byte[] def )
    {
        synchronized( lock )
        {
            // The delegate decodes the stored text into bytes; def comes back when the key is
            // absent.
            return delegate.getByteArray( key, def );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#getDouble(java.lang.String, double)
     */
    @Override
    public double getDouble( String key, double def )
    {
        synchronized( lock )
        {
            return delegate.getDouble( key, def );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#getFloat(java.lang.String, float)
     */
    @Override
    public float getFloat( String key, float def )
    {
        synchronized( lock )
        {
            return delegate.getFloat( key, def );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#getInt(java.lang.String, int)
     */
    @Override
    public int getInt( String key, int def )
    {
        synchronized( lock )
        {
            // As with the other typed getters, parsing is left entirely to the delegate.
            return delegate.getInt( key, def );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#getLong(java.lang.String, long)
     */
    @Override
    public long getLong( String key, long def )
    {
        synchronized( lock )
        {
            return delegate.getLong( key, def );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#isUserNode()
     */
    @Override
    public boolean isUserNode()
    {
        synchronized( lock )
        {
            return delegate.isUserNode();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#keys()
     */
    @Override
    public String[] keys() throws BackingStoreException
    {
        synchronized( lock )
        {
            return delegate.keys();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#name()
     */
    @Override
    public String name()
    {
        synchronized( lock )
        {
            return delegate.name();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#node(java.lang.String)
     */
    @Override
    public Preferences node( String pathName )
    {
        // The check runs only when DebugUtils.DEBUG is set, and before the lock is taken.
        // checkName throws IllegalArgumentException for names such as "a//b", "a..b", "x*" or a
        // last segment over 100 characters, and NullPointerException for null. Its normalised
        // result is discarded, so the delegate still receives the original pathName.
        if( DebugUtils.DEBUG )
        {
            PersistenceHelper.checkName( pathName );
        }
        synchronized( lock )
        {
            // Each call makes a new wrapper, so two calls for the same path give different wrapper
            // objects around the delegate's node.
            return new SynchronizedPreferences( delegate.node( pathName ) );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#nodeExists(java.lang.String)
     */
    @Override
    public boolean nodeExists( String pathName ) throws BackingStoreException
    {
        synchronized( lock )
        {
            // Checks only through the delegate; it does not create the node.
            return delegate.nodeExists( pathName );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#parent()
     */
    @Override
    public Preferences parent()
    {
        synchronized( lock )
        {
            // The parent is returned as the delegate gives it, without a wrapper, so calls on that
            // object do not take the lock.
            return delegate.parent();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#put(java.lang.String, java.lang.String)
     */
    @Override
    public void put( String key, String value )
    {
        synchronized( lock )
        {
            // Exceptions thrown by the delegate, such as for a null key or value, pass straight
            // out; leaving the synchronized block releases the lock.
            delegate.put( key, value );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#putBoolean(java.lang.String, boolean)
     */
    @Override
    public void putBoolean( String key, boolean value )
    {
        synchronized( lock )
        {
            delegate.putBoolean( key, value );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#putByteArray(java.lang.String, byte[])
     */
    @Override
    public void putByteArray( String key, byte[] value )
    {
        synchronized( lock )
        {
            // The delegate turns the bytes into a stored string; the encoding is its own.
            delegate.putByteArray( key, value );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#putDouble(java.lang.String, double)
     */
    @Override
    public void putDouble( String key, double value )
    {
        synchronized( lock )
        {
            delegate.putDouble( key, value );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#putFloat(java.lang.String, float)
     */
    @Override
    public void putFloat( String key, float value )
    {
        synchronized( lock )
        {
            delegate.putFloat( key, value );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#putInt(java.lang.String, int)
     */
    @Override
    public void putInt( String key, int value )
    {
        synchronized( lock )
        {
            delegate.putInt( key, value );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#putLong(java.lang.String, long)
     */
    @Override
    public void putLong( String key, long value )
    {
        synchronized( lock )
        {
            delegate.putLong( key, value );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#remove(java.lang.String)
     */
    @Override
    public void remove( String key )
    {
        synchronized( lock )
        {
            // Removes one key of this node only; child nodes are untouched.
            delegate.remove( key );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#removeNode()
     */
    @Override
    public void removeNode() throws BackingStoreException
    {
        synchronized( lock )
        {
            // Removes this node and its subtree through the delegate in a single lock hold.
            delegate.removeNode();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#removeNodeChangeListener(java.util.prefs.NodeChangeListener)
     */
    @Override
    public void removeNodeChangeListener( NodeChangeListener ncl )
    {
        synchronized( lock )
        {
            delegate.removeNodeChangeListener( ncl );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#removePreferenceChangeListener(java.util.prefs.PreferenceChangeListener)
     */
    @Override
    public void removePreferenceChangeListener( PreferenceChangeListener pcl )
    {
        synchronized( lock )
        {
            delegate.removePreferenceChangeListener( pcl );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#sync()
     */
    @Override
    public void sync() throws BackingStoreException
    {
        synchronized( lock )
        {
            // Any BackingStoreException from the delegate is caught and dropped, so callers cannot
            // tell a failed sync from a successful one.
            try
            {
                delegate.sync();
            }
            catch( BackingStoreException e )
            {
                // errors on sync are ignored
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.prefs.Preferences#toString()
     */
    @Override
    public String toString()
    {
        synchronized( lock )
        {
            // Even toString takes the lock, since it reads the delegate's state.
            return delegate.toString();
        }
    }
}
