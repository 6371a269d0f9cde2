// Stand-in for the host platform: a configuration key with its default (as text) and the type of its value.
package com.inet.config;

import java.lang.reflect.Type;
import java.util.Map;

import com.inet.lib.json.Json;

public class ConfigKey
{
    /** Which plug-ins are switched on or off: plug-in id to true/false, stored as JSON text; an empty map when nothing is set. */
    public static final ConfigKey PLUGINS_ACTIVATED = new ConfigKey( "plugins.activated", "{}", Map.class );

    private final String key;

    private final String defaultValue;

    private final Class<?> type;

    /**
     * @param key the name of the key
     * @param defaultValue the value as text when none is stored
     * @param type the type of the value: Boolean, Integer, Long, String, or a type stored as JSON (e.g. Map)
     */
    public ConfigKey( String key, String defaultValue, Class<?> type )
    {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    public String getKey()
    {
        return key;
    }

    public String getDefault()
    {
        return defaultValue;
    }

    public Class<?> getType()
    {
        return type;
    }

    /**
     * @param text the stored text or null
     * @return the typed value or null
     * @throws IllegalArgumentException if the text does not fit the type
     */
    Object toValue( String text ) throws IllegalArgumentException
    {
        if( text == null )
        {
            return null;
        }
        if( type == String.class )
        {
            return text;
        }
        if( type == Boolean.class )
        {
            return Boolean.valueOf( text.trim() );
        }
        if( type == Integer.class )
        {
            return Integer.valueOf( text.trim() );
        }
        if( type == Long.class )
        {
            return Long.valueOf( text.trim() );
        }
        try
        {
            return new Json().fromJson( text, (Type)type );
        }
        catch( RuntimeException e )
        {
            throw new IllegalArgumentException( "Value of " + key + " is not valid: " + text, e );
        }
    }

    /**
     * @param value a typed value or null
     * @return the text to store or null
     */
    String toText( Object value )
    {
        if( value == null )
        {
            return null;
        }
        if( value instanceof String || value instanceof Boolean || value instanceof Number )
        {
            return value.toString();
        }
        return new Json().toJson( value );
    }

    @Override
    public String toString()
    {
        return key;
    }
}
