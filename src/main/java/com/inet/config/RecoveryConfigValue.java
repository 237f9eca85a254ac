package com.inet.config;

import javax.annotation.Nonnull;

/**
 * A {@link ConfigValue} that in recovery mode is read from the recovery configuration instead of the current one.
 *
 * @param <T> the type of the value
 */
public class RecoveryConfigValue<T> extends ConfigValue<T>
{
    /**
     * Create a value for the key.
     * 
     * @param key the key
     */
    public RecoveryConfigValue( @Nonnull ConfigKey key )
    {
        super( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    Configuration getConfiguration()
    {
        String recovery = ConfigurationManager.getRecoveryConfiguration();
        return recovery == null ? super.getConfiguration() : ConfigurationManager.getInstance().getConfiguration( recovery );
    }
}
