// Stand-in for the host platform: the typed value of a key in the current configuration; follows changes of the key.
package com.inet.config;

import java.util.HashMap;
import java.util.Map;

import com.inet.logging.LogManager;

public class ConfigValue<T>
{
    private final ConfigKey key;

    private volatile T value;

    public ConfigValue( ConfigKey key )
    {
        this.key = key;
        ConfigurationManager.getInstance().addConfigValue( this );
        reload();
    }

    public ConfigKey getKey()
    {
        return key;
    }

    /**
     * @return the value; for a Map key without a value an empty modifiable map
     */
    public T get()
    {
        return value;
    }

    /**
     * @return the configuration that holds the value
     */
    protected Configuration getConfiguration()
    {
        return ConfigurationManager.getInstance().getCurrent();
    }

    /**
     * Reads the value again from the configuration.
     */
    void reload()
    {
        String text = getConfiguration().get( key.getKey() );
        try
        {
            setValue( text );
        }
        catch( IllegalArgumentException e )
        {
            LogManager.getConfigLogger().warn( e );
            setValue( null );
        }
    }

    /**
     * Called with the stored text whenever it was set or changed.
     * @param value the stored text, null if none; then the default of the key is used
     * @throws IllegalArgumentException if the text does not fit the type of the key
     */
    @SuppressWarnings( "unchecked" )
    protected void setValue( String value ) throws IllegalArgumentException
    {
        Object typed = key.toValue( value != null ? value : key.getDefault() );
        if( typed == null && Map.class.isAssignableFrom( key.getType() ) )
        {
            typed = new HashMap<>();
        }
        this.value = (T)typed;
    }
}
