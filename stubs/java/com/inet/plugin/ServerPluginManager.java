// Stand-in for the host platform: the plug-in registry of the host (descriptions, load state, plug-in folders, extensions).
package com.inet.plugin;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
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

    private ServerPluginManager( @Nonnull List<File> pluginDirs )
    {
        this.pluginDirs = new ArrayList<>();
        for( File dir : pluginDirs )
        {
            this.pluginDirs.add( new FileResourceFile( dir ) );
        }
    }

    /**
     * Host side: creates the instance. Registers the built-in plug-ins (no archive) "inetcore" and the given ids, all with
     * the core version, and the ApplicationDescription; then reads every "*.zip" with a plugin.properties of the plug-in
     * folders in their order, a plug-in taking the place of the one with the same id from an earlier folder.
     * A plug-in counts as loaded unless the configuration value ConfigKey.PLUGINS_ACTIVATED maps its id to false
     * (DISABLED), its dependency "inetcore:&lt;version&gt;" does not fit the core version (VERSION) or one of its other
     * dependencies is missing or not loaded (DEPENDENCY, see getPluginLoadError).
     * @param pluginDirs the plug-in folders: the first holds the plug-ins shipped with the host, installs go into the last
     * @param coreVersion the version of the host, e.g. "26.4.321"
     * @param builtInLoadedPluginIds ids of further plug-ins built into the host
     * @return the new instance
     */
    public static @Nonnull ServerPluginManager create( @Nonnull List<File> pluginDirs, @Nonnull String coreVersion, String... builtInLoadedPluginIds )
    {
        ServerPluginManager manager = new ServerPluginManager( pluginDirs );
        setInstance( manager );
        manager.register( ApplicationDescription.class, new ApplicationDescription( new Version( coreVersion ) ) );

        manager.add( ServerPluginDescription.createBuiltIn( builtInProperties( CORE_PLUGIN_ID, coreVersion, "core" ), null, null ) );
        for( String id : builtInLoadedPluginIds )
        {
            manager.add( ServerPluginDescription.createBuiltIn( builtInProperties( id, coreVersion, "" ), null, null ) );
        }

        for( File pluginDir : pluginDirs )
        {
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
        return loaded( pluginId, new HashSet<>() );
    }

    /**
     * Computed when asked, so built-in plug-ins added later count whatever the order of adding.
     * @param visiting the ids on the way here; a plug-in that requires itself through others is not loaded
     * @return true if the plug-in is installed, without DISABLED or VERSION, and all its required plug-ins (the core aside) are loaded
     */
    private boolean loaded( @Nonnull String pluginId, @Nonnull Set<String> visiting )
    {
        ServerPluginDescription description = descriptions.get( pluginId );
        if( description == null || loadErrors.containsKey( pluginId ) || !visiting.add( pluginId ) )
        {
            return false;
        }
        for( String dependency : description.getDependencyIds() )
        {
            if( !dependency.equals( CORE_PLUGIN_ID ) && !loaded( dependency, visiting ) )
            {
                return false;
            }
        }
        visiting.remove( pluginId );
        return true;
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
     * @return why the plug-in is not loaded: DISABLED, VERSION, or DEPENDENCY if a required plug-in (the core aside; optional
     *         ones do not count) is missing, deactivated or not loaded itself; null if it is loaded or unknown
     */
    public @Nullable Object getPluginLoadError( @Nonnull String pluginId )
    {
        Object error = loadErrors.get( pluginId );
        if( error == null && descriptions.containsKey( pluginId ) && !isPluginLoaded( pluginId ) )
        {
            return PluginLoadFailCause.DEPENDENCY;
        }
        return error;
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
     * @return the plug-in folders: the first holds the plug-ins shipped with the host, installs and updates go into the last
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
