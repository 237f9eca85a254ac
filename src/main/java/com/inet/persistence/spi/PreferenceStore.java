package com.inet.persistence.spi;

import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.persistence.PersistenceEntry;

import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A simple JSON based preference store.
 */
class PreferenceStore
{
    private final PersistenceEntry entry;
    private final HashMap<String, String> map;
    private boolean dirty;

    /**
     * Create the store and load all preferences.
     * 
     * @param entry the persistence entry to store the {@link java.util.prefs.Preferences} data
     */
    @SuppressWarnings("unchecked")
    PreferenceStore( PersistenceEntry entry )
    {
        this.entry = entry;
        // A missing or unparsable JSON value yields an empty map marked dirty, so the flush at the
        // end of the constructor writes "{}" right away.
        HashMap<String, String> newMap = null;
        try
        {
            String json = entry.getString();
            if( json != null )
            {
                newMap = new Json().fromJson( json, HashMap.class );
            }
        }
        catch( Exception e )
        {
            // automatically resolved by a new map
            LogManager.getApplicationLogger().debug( e );
        }
        if( newMap == null )
        {
            dirty = true;
            newMap = new HashMap<String, String>();
        }
        map = newMap;
        // Writes only when the map was newly created above.
        flush();
    }

    /**
     * Put a mapping
     * 
     * @param key the key of the mapping
     * @param value the value
     */
    void put( @Nonnull String key, @Nonnull String value )
    {
        String old = map.put( key, value );
        // Putting an equal value does not mark the store dirty, so it causes no write.
        dirty |= !Objects.equals( value, old );
    }

    /**
     * Get a stored mapping
     * 
     * @param key the key to search for
     * @return a value. Can be null.
     */
    @Nullable
    String get( @Nonnull String key )
    {
        return map.get( key );
    }

    /**
     * Remove a mapping
     * 
     * @param key Key with value to remove.
     */
    void remove( @Nonnull String key )
    {
        // Removing an absent key does not mark the store dirty.
        dirty |= map.remove( key ) != null;
    }

    /**
     * Get all available keys of this store
     *
     * @return list of available keys
     */
    public @Nonnull
    Set<String> keySet()
    {
        // A live view of the map; changes made through it bypass the dirty tracking.
        return map.keySet();
    }

    /**
     * Force that unsaved changes initialize a save.
     */
    public void flush()
    {
        // The dirty flag is never cleared, so after the first change every flush writes the whole
        // map again.
        if( dirty )
        {
            entry.setString( new Json().toJson( map ) );
        }
    }
}
