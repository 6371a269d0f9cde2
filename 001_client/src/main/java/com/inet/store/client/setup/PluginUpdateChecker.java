package com.inet.store.client.setup;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.shared.AvailableState;
import com.inet.store.client.shared.PluginMergedDetails;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Checks and applies the plugin activations and removals requested by the registered
 * PluginActivationInformation extensions
 */
public class PluginUpdateChecker {

    private Supplier<PluginConfigManager> m_pluginManagerSupplier;

    /**
     * @param pluginConfigSupplier supplier of the plugin config manager
     */
    public PluginUpdateChecker( Supplier<PluginConfigManager> pluginConfigSupplier )
    {
        m_pluginManagerSupplier = pluginConfigSupplier;
    }

    /**
     * Check if any plugin has to be activated or removed
     * 
     * @return true if there are pending tasks or the store can not be reached
     */
    public boolean hasPendingTasks()
    {
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        PluginConfigManager storeManager = m_pluginManagerSupplier.get();
        List<PluginActivationInformation> activationInformation = pluginManager.get( PluginActivationInformation.class );

        // With no registered extensions, there is nothing to migrate, and the store is not
        // contacted.
        if( activationInformation.isEmpty() )
        {
            // Nothing to do.
            SetupLogger.LOGGER.debug( "[PluginUpdate] No Plugins require updating the activation information." );
            return false;
        }

        // The state map combines installed plugins (false), loaded plugins (true) and the stored
        // activation config. Each later source overrides the earlier one for the same id.
        Map<String, Boolean> plugins = getPluginStates( true );
        SetupLogger.LOGGER.debug( "[PluginUpdate] Checking plugins for migration: " + activationInformation.toString() );
        SetupLogger.LOGGER.debug( "[PluginUpdate] Currently available plugins: " + plugins.toString() );

        for( PluginActivationInformation activationInfo : activationInformation )
        {
            List<String> activateList = activationInfo.getPluginsToActivate( plugins );
            List<String> removeList = activationInfo.getPluginsToRemove( plugins );

            // Extensions may return null; null is treated as an empty list.
            if( activateList == null )
            {
                activateList = Collections.emptyList();
            }
            if( removeList == null )
            {
                removeList = Collections.emptyList();
            }

            // The store error is only checked once some extension actually asks for a change, so
            // an unreachable store alone does not create pending tasks.
            if( activateList.isEmpty() && removeList.isEmpty() )
                continue;

            if( storeManager.getServerError() != null )
            {
                SetupLogger.LOGGER.warn( "[PluginUpdate] Error connecting store: " + storeManager.getServerError() );
                return true;
            }

            // Check plugins which should be activated
            for( String plugin : activateList )
            {
                SetupLogger.LOGGER.debug( "[PluginUpdate] checking plugin to activate: " + plugin + " -> " + plugins.get( plugin ) );
                // Plugins the store does not know are skipped and do not count as pending.
                PluginMergedDetails details = storeManager.getPlugin( plugin, false, null );
                if( details == null )
                {
                    SetupLogger.LOGGER.debug( "[PluginUpdate] plugin '" + plugin + "' does not exist." );
                    // plugin does not exist
                    continue;
                }
                // Any plugin that is known but not activated is enough to report pending tasks,
                // and the check stops there.
                if( details.getAvailableState() != AvailableState.Activated )
                {
                    SetupLogger.LOGGER.debug( "[PluginUpdate] plugin '" + plugin + "' should be activated." );
                    return true;
                }
            }

            // Get plugins which should be removed
            for( String plugin : removeList )
            {
                SetupLogger.LOGGER.debug( "[PluginUpdate] plugin '" + plugin + "' must be removed." );
                // Plugins missing from the state map count as inactive, so only an active plugin
                // that must be removed is reported as pending.
                Boolean active = plugins.getOrDefault( plugin, Boolean.FALSE );
                if( active )
                {
                    // this active plugin must be removed
                    return true;
                }
                SetupLogger.LOGGER.debug( "[PluginUpdate] plugin '" + plugin + "' is not active." );
            }
        }

        return false;
    }

    private Map<String, Boolean> getPluginStates( boolean withSystemPlugins )
    {
        Map<String, Boolean> plugins = new HashMap<>();
        Configuration config = ConfigurationManager.getInstance().getCurrent();

        // Check all plugins
        if( withSystemPlugins )
        {
            ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
            // mark all plugins as inactive, which are installed
            Arrays.asList( serverPluginManager.getAvailablePlugins() ).forEach( p -> plugins.put( p, Boolean.FALSE ) );
            // mark all plugins as active, which are active
            Arrays.asList( serverPluginManager.getLoadedPlugins() ).forEach( p -> plugins.put( p, Boolean.TRUE ) );
        }

        // The configured activation states are applied last, so they win over the states of the
        // running server.
        if( hasConfigValue( config, ConfigKey.PLUGINS_ACTIVATED ) )
        {
            // Include all config plugins
            Map<String, Boolean> configPlugins = new HashMap<>();
            try
            {
                // If the stored JSON cannot be parsed, the error is logged and the empty map is
                // kept, leaving only the server states.
                configPlugins = new Json().fromJson( getConfigValue( config, ConfigKey.PLUGINS_ACTIVATED ),
                               new JsonParameterizedType( Map.class, new Type[] { String.class, Boolean.class } ) );
            }
            catch( Throwable e )
            {
                SetupLogger.LOGGER.error( e );
            }
            plugins.putAll( configPlugins );
        }
        return plugins;
    }

    /**
     * Adds the plugins that have to be activated to the given set and removes the plugins that have to be removed.
     * 
     * @param storeManager the store manager
     * @param plugins set of plugin ids to install
     */
    public void addPluginsToActivate( PluginConfigManager storeManager, Set<String> plugins )
    {
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        List<PluginActivationInformation> activationInformation = pluginManager.get( PluginActivationInformation.class );

        Map<String, Boolean> currentPlugins = getPluginStates( true );

        // All activations are added before any removals are applied. A plugin that one extension
        // wants activated and another wants removed ends up not in the set.
        for( PluginActivationInformation activationInfo : activationInformation )
        {
            List<String> list = activationInfo.getPluginsToActivate( currentPlugins );
            if( list != null )
            {
                plugins.addAll( list );
            }
        }

        // remove all plugins which are planned to be removed
        for( PluginActivationInformation activationInfo : activationInformation )
        {
            List<String> list = activationInfo.getPluginsToRemove( currentPlugins );
            if( list != null )
            {
                // Only the given set is changed here; nothing is deactivated or uninstalled.
                plugins.removeAll( list );
            }
        }
    }

    /**
     * Deactivates and uninstalls the active plugins that have to be removed.
     * 
     * @param storeManager the plugin manager
     */
    public void deactivateRemovedPlugins( PluginConfigManager storeManager )
    {
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        List<PluginActivationInformation> activationInformation = pluginManager.get( PluginActivationInformation.class );
        Map<String, Boolean> currentPlugins = getPluginStates( true );

        for( PluginActivationInformation activationInfo : activationInformation )
        {
            List<String> list = activationInfo.getPluginsToRemove( currentPlugins );
            if( list != null )
            {
                for( String name : list )
                {
                    // Uninstall all active plugins that will be removed
                    Boolean active = currentPlugins.getOrDefault( name, Boolean.FALSE );
                    if( active )
                    {
                        SetupLogger.LOGGER.info( "[PluginUpdate] plugin '" + name + "' will be removed." );
                        storeManager.deactivate( name );
                        storeManager.uninstallPlugin( name, false );
                    }
                }
            }
        }
    }

    private static boolean hasConfigValue( Configuration config, ConfigKey configKey )
    {
        // The check uses the raw value without a default, so a key that is set, even if empty,
        // counts as present.
        return config.get( configKey.getKey() ) != null;
    }

    private static String getConfigValue( Configuration config, ConfigKey configKey )
    {
        return config.get( configKey.getKey(), configKey.getDefault() );
    }
}
