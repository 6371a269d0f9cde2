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
 * Helper class to migrate from old to new Plugin.
 */
public class PluginActivationUpdater {

    private Supplier<PluginConfigManager> pluginConfigSupplier;

    /**
     * @param pluginConfigSupplier the currently used config manager
     */
    public PluginActivationUpdater(Supplier<PluginConfigManager> pluginConfigSupplier) {
        this.pluginConfigSupplier = pluginConfigSupplier;
    }

    /**
     * Checks if any plugin must still be activated or removed.
     * @return true if there is something to do
     */
    public boolean hasPendingTasks() {
        // Every registered PluginActivationInformation is asked in turn; the first one with
        // outstanding work ends the check.
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        PluginConfigManager pluginConfigManager = pluginConfigSupplier.get();

        List<PluginActivationInformation> activationInformation = pluginManager.get(PluginActivationInformation.class);
        if (activationInformation.isEmpty()) {
            SetupLogger.LOGGER.debug("[PluginUpdate] No Plugins require updating the activation information.");
            return false; // we don't have anything to do
        }
        // Loaded plugins count as active, available ones as inactive, and configured states
        // override both.
        Map<String, Boolean> reportedPlugins = collectPluginStates(true);
        SetupLogger.LOGGER.debug("[PluginUpdate] Checking plugins for migration: " + activationInformation.toString());
        SetupLogger.LOGGER.debug("[PluginUpdate] Currently available plugins: " + reportedPlugins.toString());
        for (PluginActivationInformation activationInfo : activationInformation) {
            List<String> plugins = activationInfo.getPluginsToActivate(reportedPlugins);
            List<String> removePlugins = activationInfo.getPluginsToRemove(reportedPlugins);
            // Implementations may return null, which is treated the same as an empty list.
            if (plugins == null) {
                plugins = Collections.emptyList();
            }
            if (removePlugins == null) {
                removePlugins = Collections.emptyList();
            }
            if (plugins.isEmpty() && removePlugins.isEmpty()) {
                continue; // we have nothing to do here
            }
            // The store error is only consulted once some implementation has work, so a failing
            // store alone does not make the step pending.
            if (pluginConfigManager.getServerError() != null) {
                // we don't know if we should install additional plugins or not
                // so play it safe and always return true
                SetupLogger.LOGGER.warn("[PluginUpdate] Error connecting store: " + pluginConfigManager.getServerError());
                return true;
            }
            for (String pluginId : plugins) {
                SetupLogger.LOGGER.debug("[PluginUpdate] checking plugin to activate: " + pluginId + " -> " + reportedPlugins.get(pluginId));
                // An id the store does not know is skipped instead of counted as pending,
                // otherwise the step could stay pending forever.
                PluginMergedDetails plugin = pluginConfigManager.getPlugin(pluginId, false, null);
                if (plugin == null) {
                    SetupLogger.LOGGER.debug("[PluginUpdate] plugin '" + pluginId + "' does not exist.");
                    continue;
                }
                if (plugin.getAvailableState() != AvailableState.Activated) {
                    // we have found one plugin which is not activated
                    SetupLogger.LOGGER.debug("[PluginUpdate] plugin '" + pluginId + "' should be activated.");
                    return true;
                }
            }
            for (String pluginId : removePlugins) {
                SetupLogger.LOGGER.debug("[PluginUpdate] plugin '" + pluginId + "' must be removed.");

                // Only plugins that are reported as active need removal; unknown ids default to
                // false.
                Boolean pluginReported = reportedPlugins.getOrDefault(pluginId, Boolean.FALSE);
                if (pluginReported.booleanValue()) {
                    return true;
                } else {
                    SetupLogger.LOGGER.debug("[PluginUpdate] plugin '" + pluginId + "' is not active.");
                }
            }
        }
        // Reached when every implementation has nothing to do or everything it asks for is already
        // in place.
        return false;
    }

    /**
     * @param includeAvailable will add all available/active plugins from the {@link ServerPluginManager}
     * @return A Map of all installed plugins
     */
    private Map<String, Boolean> collectPluginStates(boolean includeAvailable) {
        // Keys are plugin ids and values are true for active; later puts overwrite earlier ones,
        // so the insertion order sets the precedence.
        Map<String, Boolean> result = new HashMap<>();
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        if (includeAvailable) {
            // available plugins are reported as inactive, loaded plugins as active;
            // the configured states below override both
            ServerPluginManager pluginManager = ServerPluginManager.getInstance();
            Arrays.asList(pluginManager.getAvailablePlugins()).forEach(s -> result.put(s, false));
            Arrays.asList(pluginManager.getLoadedPlugins()).forEach(s -> result.put(s, true));

        }
        // Without a stored value the configured defaults are not merged, so only the plugin
        // manager's view is used.
        if (hasConfigValue(config, ConfigKey.PLUGINS_ACTIVATED)) {
            Map<String, Boolean> setPluginState = new HashMap<>();
            try {
                setPluginState = new Json().fromJson(getConfigValue(config, ConfigKey.PLUGINS_ACTIVATED),
                        new JsonParameterizedType(Map.class, new Type[]{String.class, Boolean.class}));
            } catch (Throwable e) {
                // A value that cannot be parsed is logged and treated as an empty map, so the
                // result falls back to the plugin manager's view.
                SetupLogger.LOGGER.error(e);
            }
            result.putAll(setPluginState);
        }
        return result;
    }

    /**
     * @param pluginConfigManager The plugin config manager used to process the current/installed plugins
     * @param activatedPlugins set of plugins which should be activated. On return this set also contains the plugins
     *            to activate and no longer contains the plugins to remove from all {@link PluginActivationInformation}.
     */
    public void pruneActivationSet(PluginConfigManager pluginConfigManager, Set<String> activatedPlugins) {
        // All activations are added before any removal is applied, so a plugin named by one
        // implementation for activation and by another for removal ends up removed.
        List<PluginActivationInformation> activationInformation = ServerPluginManager.getInstance().get(PluginActivationInformation.class);
        // The set passed in is modified in place; the caller's set of plugins to update grows and
        // shrinks here.
        Map<String, Boolean> pluginMap = collectPluginStates(true);
        for (PluginActivationInformation activationInfo : activationInformation) {
            List<String> newActivatedPlugins = activationInfo.getPluginsToActivate(pluginMap);
            if (newActivatedPlugins != null) {
                activatedPlugins.addAll(newActivatedPlugins);
            }
        }
        for (PluginActivationInformation activationInfo : activationInformation) {
            List<String> deactivatePlugins = activationInfo.getPluginsToRemove(pluginMap);
            if (deactivatePlugins != null) {
                activatedPlugins.removeAll(deactivatePlugins);
            }
        }
    }

    /**
     * Deactivate and remove obsolete plugin.
     * @param pluginConfigManager The plugin config manager used to process the current/installed plugins
     */
    public void deactivateObsoletePlugins(PluginConfigManager pluginConfigManager) {
        List<PluginActivationInformation> activationInformation = ServerPluginManager.getInstance().get(PluginActivationInformation.class);
        // The states are collected once, before anything is removed, so deactivating one plugin
        // does not change what later entries see.
        Map<String, Boolean> pluginMap = collectPluginStates(true);
        for (PluginActivationInformation activationInfo : activationInformation) {
            List<String> deactivatePlugins = activationInfo.getPluginsToRemove(pluginMap);
            if (deactivatePlugins != null) {
                for (String pluginId : deactivatePlugins) {
                    // Only plugins that are currently reported as active are touched, which makes
                    // repeated runs harmless for ones already gone.
                    if (pluginMap.getOrDefault(pluginId, Boolean.FALSE).booleanValue()) {
                        SetupLogger.LOGGER.info("[PluginUpdate] plugin '" + pluginId + "' will be removed.");

                        pluginConfigManager.deactivate(pluginId);
                        pluginConfigManager.uninstallPlugin(pluginId, false);
                    }
                }

            }
        }
    }

    private static boolean hasConfigValue(Configuration configuration, ConfigKey pluginsActivated) {
        // This checks for an explicitly stored value only; the key's default is not considered.
        return configuration.get(pluginsActivated.getKey()) != null;
    }

    private static String getConfigValue(Configuration configuration, ConfigKey pluginsActivated) {
        // Falls back to the key's default when nothing is stored.
        return configuration.get(pluginsActivated.getKey(), pluginsActivated.getDefault());
    }
}
