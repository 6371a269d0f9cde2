// Stand-in for the host platform: the plug-in registry of the host (descriptions, load state, plug-in dir, extensions).
package com.inet.plugin;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.logging.LogManager;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.shared.utils.Version;

public class ServerPluginManager extends DynamicExtensionManager
{
    /**
     * Debug mode of the host: system property "host.debug".
     */
    public static final boolean DEBUG = Boolean.getBoolean( "host.debug" );

    private static final String CORE_PLUGIN_ID = "inetcore";

    /**
     * Why a plug-in was not loaded.
     */
    public enum PluginLoadFailCause
    {
        DISABLED, DEPENDENCY, VERSION
    }

    /**
     * LOADING until the host has initialized all plug-ins, then INIT.
     */
    public enum ServerPluginManagerState
    {
        LOADING, INIT
    }

    private final List<ResourceFile> pluginDirs;

    private final Map<String, ServerPluginDescription> descriptions = new ConcurrentHashMap<>();

    private final Map<String, Object> loadErrors = new ConcurrentHashMap<>();

    private volatile ServerPluginManagerState state = ServerPluginManagerState.LOADING;

    private ServerPluginManager( @Nonnull File pluginDir )
    {
        pluginDirs = Collections.singletonList( new FileResourceFile( pluginDir ) );
    }

    /**
     * Host side: creates the instance. Registers the built-in plug-ins (no archive) "inetcore" and the given ids, all with
     * the core version, and the ApplicationDescription; then reads every "&lt;pluginDir&gt;/*.zip" with a plugin.properties.
     * A plug-in counts as loaded unless the configuration value ConfigKey.PLUGINS_ACTIVATED maps its id to false
     * (DISABLED) or its dependency "inetcore:&lt;version&gt;" does not fit the core version (VERSION).
     * @param pluginDir the plug-in folder (the only entry of getPluginDirs)
     * @param coreVersion the version of the host, e.g. "26.4.321"
     * @param builtInLoadedPluginIds ids of further plug-ins built into the host
     * @return the new instance
     */
    public static @Nonnull ServerPluginManager create( @Nonnull File pluginDir, @Nonnull String coreVersion, String... builtInLoadedPluginIds )
    {
        ServerPluginManager manager = new ServerPluginManager( pluginDir );
        setInstance( manager );
        manager.register( ApplicationDescription.class, new ApplicationDescription( new Version( coreVersion ) ) );

        manager.add( ServerPluginDescription.createBuiltIn( builtInProperties( CORE_PLUGIN_ID, coreVersion, "core" ), null, null ) );
        for( String id : builtInLoadedPluginIds )
        {
            manager.add( ServerPluginDescription.createBuiltIn( builtInProperties( id, coreVersion, "" ), null, null ) );
        }

        File[] zips = pluginDir.listFiles( ( dir, name ) -> name.toLowerCase().endsWith( ".zip" ) );
        if( zips != null )
        {
            Arrays.sort( zips );
            for( File zip : zips )
            {
                ServerPluginDescription description = ServerPluginDescription.create( new FileResourceFile( zip ), null, LogManager.getConfigLogger() );
                if( description != null )
                {
                    manager.add( description );
                }
            }
        }
        return manager;
    }

    /**
     * Host side: adds a plug-in whose start class the host runs itself, described by the PluginInfo annotation on its class.
     * @param plugin the start class instance
     * @return the description
     */
    public @Nonnull ServerPluginDescription addBuiltInPlugin( @Nonnull ServerPlugin plugin )
    {
        PluginInfo info = plugin.getClass().getAnnotation( PluginInfo.class );
        if( info == null )
        {
            throw new IllegalArgumentException( plugin.getClass().getName() + " has no @PluginInfo" );
        }
        Properties properties = builtInProperties( info.id(), info.version(), String.join( ";", info.flags() ) );
        properties.setProperty( "dependencies", info.dependencies() );
        properties.setProperty( "optionalDependencies", info.optionalDependencies() );
        if( !info.group().isEmpty() )
        {
            properties.setProperty( "group", info.group() );
        }
        URL icon = info.icon().isEmpty() ? null : plugin.getClass().getClassLoader().getResource( info.icon() );
        ServerPluginDescription description = ServerPluginDescription.createBuiltIn( properties, plugin, icon );
        add( description );
        return description;
    }

    /**
     * Built-in plug-ins belong to the category "system".
     */
    private static @Nonnull Properties builtInProperties( String id, String version, String flags )
    {
        Properties properties = new Properties();
        properties.setProperty( "id", id );
        properties.setProperty( "version", version );
        properties.setProperty( "flags", flags );
        properties.setProperty( "group", "system" );
        return properties;
    }

    private void add( @Nonnull ServerPluginDescription description )
    {
        String id = description.getId();
        descriptions.put( id, description );
        Object activated = ConfigurationManager.getInstance().getCurrent().getValue( ConfigKey.PLUGINS_ACTIVATED );
        if( activated instanceof Map && Boolean.FALSE.equals( ((Map<?, ?>)activated).get( id ) ) )
        {
            loadErrors.put( id, PluginLoadFailCause.DISABLED );
        }
        else if( !fitsCore( description ) )
        {
            loadErrors.put( id, PluginLoadFailCause.VERSION );
        }
        else
        {
            loadErrors.remove( id );
        }
    }

    /**
     * @return false if the plug-in requires another core version ("inetcore:26.4" fits the cores 26.4 and 26.4.*)
     */
    private boolean fitsCore( @Nonnull ServerPluginDescription description )
    {
        String required = description.getDependencyVersion( CORE_PLUGIN_ID );
        ServerPluginDescription core = descriptions.get( CORE_PLUGIN_ID );
        return required == null || core == null || (core.getVersionString() + ".").startsWith( required + "." );
    }

    /**
     * @return the instance created by the host
     */
    public static ServerPluginManager getInstance()
    {
        return (ServerPluginManager)DynamicExtensionManager.getInstance();
    }

    /**
     * Host side: sets the state INIT and tells every registered ServerPluginManagerListener.
     */
    public void fireInitFinished()
    {
        state = ServerPluginManagerState.INIT;
        for( ServerPluginManagerListener listener : get( ServerPluginManagerListener.class ) )
        {
            listener.initFinished();
        }
    }

    public @Nonnull ServerPluginManagerState getState()
    {
        return state;
    }

    public @Nonnull String getCorePluginId()
    {
        return CORE_PLUGIN_ID;
    }

    /**
     * @param pluginId the id
     * @return true if the plug-in is installed and loaded
     */
    public boolean isPluginLoaded( @Nonnull String pluginId )
    {
        return descriptions.containsKey( pluginId ) && !loadErrors.containsKey( pluginId );
    }

    /**
     * Runs the code now if the plug-in is loaded, else not at all.
     * @param pluginId the id
     * @param executable the code
     */
    public void runIfPluginLoaded( @Nonnull String pluginId, @Nonnull Executable executable )
    {
        if( isPluginLoaded( pluginId ) )
        {
            executable.execute();
        }
    }

    /**
     * @param pluginId the id
     * @return why the plug-in is not loaded (a PluginLoadFailCause or a Throwable), null if it is loaded or unknown
     */
    public @Nullable Object getPluginLoadError( @Nonnull String pluginId )
    {
        return loadErrors.get( pluginId );
    }

    /**
     * @return the ids of all installed plug-ins, loaded or not
     */
    public @Nonnull String[] getAvailablePlugins()
    {
        return descriptions.keySet().stream().sorted().toArray( String[]::new );
    }

    /**
     * @return the ids of the loaded plug-ins
     */
    public @Nonnull String[] getLoadedPlugins()
    {
        return descriptions.keySet().stream().filter( this::isPluginLoaded ).sorted().toArray( String[]::new );
    }

    /**
     * @param pluginId the id
     * @return the description of the installed plug-in, or null
     */
    public @Nullable ServerPluginDescription getPluginDescription( @Nonnull String pluginId )
    {
        return descriptions.get( pluginId );
    }

    /**
     * @return the descriptions of all installed plug-ins
     */
    public @Nonnull Collection<ServerPluginDescription> getPluginDescriptions()
    {
        return new ArrayList<>( descriptions.values() );
    }

    /**
     * @return the folders plug-ins are installed from; new plug-ins go into the last one
     */
    public @Nonnull List<ResourceFile> getPluginDirs()
    {
        return pluginDirs;
    }

    /**
     * @return the last of the plug-in dirs
     */
    public @Nonnull ResourceFile getPluginDir()
    {
        return pluginDirs.get( pluginDirs.size() - 1 );
    }
}
