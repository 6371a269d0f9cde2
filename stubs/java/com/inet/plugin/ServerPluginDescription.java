// Stand-in for the host platform: the descriptor of a plug-in, read from plugin.properties at the root of its zip.
package com.inet.plugin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.classloader.I18nMessages;
import com.inet.logging.Logger;
import com.inet.plugin.fs.ArchiveFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.shared.utils.Version;

public class ServerPluginDescription
{
    /**
     * Display names of the plug-in categories, key "group.&lt;category id&gt;".
     */
    public static final I18nMessages PLUGIN_CATEGORIES_MSG = new I18nMessages( "com.inet.plugin.categories", ServerPluginDescription.class );

    private final Properties properties;

    private final String id;

    private final Version version;

    private final ResourceFile location;

    private final ClassLoader classLoader;

    private final ServerPlugin serverPlugin;

    private final URL icon;

    private ServerPluginDescription( @Nonnull Properties properties, @Nullable ResourceFile location, @Nullable ClassLoader classLoader,
                                     @Nullable ServerPlugin serverPlugin, @Nullable URL icon )
    {
        this.properties = properties;
        this.id = properties.getProperty( "id" ).trim();
        this.version = new Version( properties.getProperty( "version" ) );
        this.location = location;
        this.classLoader = classLoader;
        this.serverPlugin = serverPlugin;
        this.icon = icon;
    }

    /**
     * Reads the descriptor "plugin.properties" (UTF-8) from the root of a plug-in archive.
     * @param file the plug-in archive
     * @param classLoader the class loader of the plug-in if it is loaded, else null
     * @param logger receives the reason if the archive can not be read
     * @return the description, or null if the file is no readable zip or has no valid descriptor (id and version)
     */
    public static @Nullable ServerPluginDescription create( @Nonnull ResourceFile file, @Nullable ClassLoader classLoader, @Nonnull Logger logger )
    {
        Properties properties = new Properties();
        try( ArchiveFile archive = file.createArchiveFile() )
        {
            ZipEntry entry = archive.getEntry( "plugin.properties" );
            if( entry == null )
            {
                return null;
            }
            try( Reader reader = new InputStreamReader( archive.getInputStream( entry ), StandardCharsets.UTF_8 ) )
            {
                properties.load( reader );
            }
            if( isEmpty( properties.getProperty( "id" ) ) || isEmpty( properties.getProperty( "version" ) ) )
            {
                logger.warn( "Plug-in descriptor without id or version in " + file );
                return null;
            }
            return new ServerPluginDescription( properties, file, classLoader, null, null );
        }
        catch( IOException | RuntimeException e )
        {
            logger.warn( "Plug-in archive not readable: " + file + ": " + e );
            return null;
        }
    }

    /**
     * @param description a description
     * @param version the other version
     * @return a copy of the description with the other version
     */
    public static @Nonnull ServerPluginDescription create( @Nonnull ServerPluginDescription description, @Nonnull String version )
    {
        Properties properties = new Properties();
        properties.putAll( description.properties );
        properties.setProperty( "version", version );
        return new ServerPluginDescription( properties, description.location, description.classLoader, description.serverPlugin, description.icon );
    }

    /**
     * Host side: the description of a plug-in built into the host (no archive).
     */
    static @Nonnull ServerPluginDescription createBuiltIn( @Nonnull Properties properties, @Nullable ServerPlugin serverPlugin, @Nullable URL icon )
    {
        ClassLoader loader = serverPlugin == null ? null : serverPlugin.getClass().getClassLoader();
        return new ServerPluginDescription( properties, null, loader, serverPlugin, icon );
    }

    private static boolean isEmpty( @Nullable String value )
    {
        return value == null || value.trim().isEmpty();
    }

    private static @Nonnull List<String> split( @Nullable String value )
    {
        List<String> result = new ArrayList<>();
        if( value != null )
        {
            for( String part : value.split( ";" ) )
            {
                if( !part.trim().isEmpty() )
                {
                    result.add( part.trim() );
                }
            }
        }
        return result;
    }

    private static @Nonnull List<String> ids( @Nonnull List<String> entries )
    {
        List<String> result = new ArrayList<>();
        for( String entry : entries )
        {
            int colon = entry.indexOf( ':' );
            result.add( colon < 0 ? entry : entry.substring( 0, colon ).trim() );
        }
        return result;
    }

    /**
     * @return the value of "key.&lt;language&gt;", else of "key", else null
     */
    private @Nullable String localized( @Nonnull String key, @Nullable Locale locale )
    {
        if( locale != null && !locale.getLanguage().isEmpty() )
        {
            String value = properties.getProperty( key + '.' + locale.getLanguage() );
            if( !isEmpty( value ) )
            {
                return value;
            }
        }
        String value = properties.getProperty( key );
        return isEmpty( value ) ? null : value;
    }

    public @Nonnull String getId()
    {
        return id;
    }

    public @Nonnull Version getVersion()
    {
        return version;
    }

    /**
     * @return the version as written in the descriptor
     */
    public @Nonnull String getVersionString()
    {
        return properties.getProperty( "version" ).trim();
    }

    /**
     * @param key "id" for the name of the plug-in (property displayName), else the name of another property, e.g. "group"
     *            (property group.displayName, falling back to the value of group)
     * @param locale the language
     * @return the localized display name; for "id" falls back to the id
     */
    public @Nonnull String getDisplayName( @Nonnull String key, @Nullable Locale locale )
    {
        if( "id".equals( key ) )
        {
            String name = localized( "displayName", locale );
            return name != null ? name : id;
        }
        String name = localized( key + ".displayName", locale );
        if( name == null )
        {
            name = properties.getProperty( key, key );
        }
        return name;
    }

    /**
     * @param locale the language
     * @return the localized description, "" if there is none
     */
    public @Nonnull String getDescription( @Nullable Locale locale )
    {
        String description = localized( "description", locale );
        return description != null ? description : "";
    }

    /**
     * @return the semicolon separated category ids, "" if there are none
     */
    public @Nonnull String getGroup()
    {
        return properties.getProperty( "group", "" ).trim();
    }

    public @Nonnull List<String> getFlags()
    {
        return Collections.unmodifiableList( split( properties.getProperty( "flags" ) ) );
    }

    /**
     * @return the ids of the required plug-ins
     */
    public @Nonnull List<String> getDependencyIds()
    {
        return ids( split( properties.getProperty( "dependencies" ) ) );
    }

    /**
     * @return the ids of the optional plug-ins
     */
    public @Nonnull List<String> getOptionalDependencyIds()
    {
        return ids( split( properties.getProperty( "optionalDependencies" ) ) );
    }

    /**
     * @param pluginId the id of a required plug-in
     * @return the version given in the entry "id:version" of the dependencies, or null if the entry has none or there is no entry
     */
    public @Nullable String getDependencyVersion( @Nonnull String pluginId )
    {
        for( String entry : split( properties.getProperty( "dependencies" ) ) )
        {
            List<String> parts = Arrays.asList( entry.split( ":", 2 ) );
            if( parts.get( 0 ).trim().equals( pluginId ) )
            {
                return parts.size() > 1 && !parts.get( 1 ).trim().isEmpty() ? parts.get( 1 ).trim() : null;
            }
        }
        return null;
    }

    /**
     * @return the archive of the plug-in, null for a plug-in built into the host
     */
    public @Nullable ResourceFile getLocation()
    {
        return location;
    }

    /**
     * @return the class loader of the loaded plug-in, or null
     */
    public @Nullable ClassLoader getClassLoader()
    {
        return classLoader;
    }

    /**
     * @return the start class instance of the loaded plug-in, or null
     */
    public @Nullable ServerPlugin getServerPlugin()
    {
        return serverPlugin;
    }

    /**
     * @return the icon of a built-in plug-in, or null
     */
    public @Nullable URL getIcon()
    {
        return icon;
    }

    @Override
    public String toString()
    {
        return id + ' ' + getVersionString();
    }
}
