// Stand-in for the host platform: holds the one configuration of the host, in <datadir>/config.properties.
package com.inet.config;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationManager
{
    private static final class Holder
    {
        private static final ConfigurationManager INSTANCE = new ConfigurationManager();
    }

    private final Configuration current =
        new Configuration( "default", Path.of( System.getProperty( "host.datadir", "hostdata" ), "config.properties" ) );

    private final List<ConfigValue<?>> configValues = new CopyOnWriteArrayList<>();

    public static ConfigurationManager getInstance()
    {
        return Holder.INSTANCE;
    }

    public Configuration getCurrent()
    {
        return current;
    }

    /**
     * @param name the name of a configuration
     * @return the configuration or null
     */
    public Configuration get( String name )
    {
        return current.getName().equals( name ) ? current : null;
    }

    /**
     * Runs the migrator on the current configuration.
     * @param migrator the migrator
     */
    public void addConfigurationMigrator( ConfigurationMigrator migrator )
    {
        migrator.migrate( current );
    }

    /**
     * @return true if the host was started in recovery mode (system property host.recoverymode)
     */
    public static boolean isRecoveryMode()
    {
        return Boolean.getBoolean( "host.recoverymode" );
    }

    /**
     * @return the name of the configuration that recovery mode works on, or null if not in recovery mode
     */
    public static String getRecoveryConfiguration()
    {
        return isRecoveryMode() ? getInstance().current.getName() : null;
    }

    /**
     * @return true if the host only serves the help (system property host.helpcenter)
     */
    public static boolean isHelpCenterMode()
    {
        return Boolean.getBoolean( "host.helpcenter" );
    }

    void addConfigValue( ConfigValue<?> value )
    {
        configValues.add( value );
    }

    /**
     * Tells the ConfigValues of the key that read this configuration.
     */
    void changed( Configuration config, String key )
    {
        for( ConfigValue<?> value : configValues )
        {
            if( value.getKey().getKey().equals( key ) && value.getConfiguration() == config )
            {
                value.reload();
            }
        }
    }
}
