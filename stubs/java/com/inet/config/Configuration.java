// Stand-in for the host platform: a named set of configuration values, saved to a properties file on each change.
package com.inet.config;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class Configuration
{
    private final String name;

    private final Path file;

    private final Properties values = new Properties();

    Configuration( String name, Path file )
    {
        this.name = name;
        this.file = file;
        if( Files.isRegularFile( file ) )
        {
            try( Reader reader = Files.newBufferedReader( file, StandardCharsets.UTF_8 ) )
            {
                values.load( reader );
            }
            catch( IOException e )
            {
                throw new UncheckedIOException( e );
            }
        }
    }

    public String getName()
    {
        return name;
    }

    /**
     * @param key the name of the key
     * @return the stored text or null
     */
    public String get( String key )
    {
        return values.getProperty( key );
    }

    /**
     * @param key the name of the key
     * @param defaultValue returned if nothing is stored
     * @return the stored text or the default
     */
    public String get( String key, String defaultValue )
    {
        return values.getProperty( key, defaultValue );
    }

    /**
     * Stores the text and saves the configuration.
     * @param key the name of the key
     * @param value the text; null removes the key
     */
    public void put( String key, String value )
    {
        synchronized( values )
        {
            String old = values.getProperty( key );
            if( value == null ? old == null : value.equals( old ) )
            {
                return;
            }
            if( value == null )
            {
                values.remove( key );
            }
            else
            {
                values.setProperty( key, value );
            }
            save();
        }
        ConfigurationManager.getInstance().changed( this, key );
    }

    public void put( ConfigKey key, String value )
    {
        put( key.getKey(), value );
    }

    /**
     * @param <T> the type of the key
     * @param key the key
     * @return the stored value, or the default of the key, converted to the type of the key; null if neither exists
     */
    @SuppressWarnings( "unchecked" )
    public <T> T getValue( ConfigKey key )
    {
        return (T)key.toValue( get( key.getKey(), key.getDefault() ) );
    }

    /**
     * @param key the key
     * @param value the value of the type of the key; null removes the key
     */
    public void putValue( ConfigKey key, Object value )
    {
        put( key.getKey(), key.toText( value ) );
    }

    private void save()
    {
        try
        {
            Files.createDirectories( file.toAbsolutePath().getParent() );
            Path tmp = file.resolveSibling( file.getFileName() + ".tmp" );
            try( Writer writer = Files.newBufferedWriter( tmp, StandardCharsets.UTF_8 ) )
            {
                values.store( writer, "configuration " + name );
            }
            Files.move( tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }
}
