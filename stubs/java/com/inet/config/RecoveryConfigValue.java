// Stand-in for the host platform: a ConfigValue that in recovery mode reads the recovery configuration.
package com.inet.config;

public class RecoveryConfigValue<T> extends ConfigValue<T>
{
    public RecoveryConfigValue( ConfigKey key )
    {
        super( key );
    }

    @Override
    protected Configuration getConfiguration()
    {
        ConfigurationManager manager = ConfigurationManager.getInstance();
        String recovery = ConfigurationManager.getRecoveryConfiguration();
        Configuration config = recovery != null ? manager.get( recovery ) : null;
        return config != null ? config : manager.getCurrent();
    }
}
