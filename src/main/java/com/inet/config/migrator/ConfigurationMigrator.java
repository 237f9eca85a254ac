package com.inet.config.migrator;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Rewrites configuration keys that were renamed: the value of an old key moves to its new key.
 */
public class ConfigurationMigrator
{
    /**
     * The renamed keys of the core, old name to new name. No key of the core has been renamed so far.
     */
    private static final Map<String, String> RENAMED_KEYS = Map.of();

    /**
     * Move the values of old keys to their new keys. A value already stored under the new key is kept.
     * 
     * @param values the stored values of a configuration
     * @return true if the values changed
     */
    public boolean migrate( @Nonnull Map<String, String> values )
    {
        boolean changed = false;
        for( Map.Entry<String, String> renamed : RENAMED_KEYS.entrySet() )
        {
            String value = values.remove( renamed.getKey() );
            if( value != null )
            {
                values.putIfAbsent( renamed.getValue(), value );
                changed = true;
            }
        }
        return changed;
    }
}
