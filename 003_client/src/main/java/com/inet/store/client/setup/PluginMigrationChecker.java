package com.inet.store.client.setup;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.shared.AvailableState;
import com.inet.store.client.shared.PluginMergedDetails;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Helper class to check and apply the plugin activation changes required after an update.
 */
public class PluginMigrationChecker {

    private Supplier<PluginConfigManager> configManagerSupplier;

    /**
     * @param configManagerSupplier provider of the current PluginConfigManager
     */
    public PluginMigrationChecker(Supplier<PluginConfigManager> configManagerSupplier) {
        this.configManagerSupplier = configManagerSupplier;
    }

    /**
     * Check if we have pending install tasks.
     * 
     * @return {@code true} a plugin migration is required and the user must be asked to install something. {@code false}
     *         nothing to do.
     */
    public boolean hasPendingTasks() {
        ServerPluginManager pm = ServerPluginManager.getInstance();
        PluginConfigManager configManager = configManagerSupplier.get();

        List<PluginActivationInformation> migrationInformation = pm.get(PluginActivationInformation.class);
        if (migrationInformation.isEmpty()) {
            SetupLogger.LOGGER.debug("[PluginUpdate] No Plugins require updating the activation information.");
            return false;
        }

        Map<String, Boolean> currentActivations = getActivationStates(true);
        SetupLogger.LOGGER.debug("[PluginUpdate] Checking plugins for migration: " + migrationInformation.toString());
        SetupLogger.LOGGER.debug("[PluginUpdate] Currently available plugins: " + currentActivations.toString());

        for (PluginActivationInformation activationInformation : migrationInformation) {
            List<String> pluginsToActivate = activationInformation.getPluginsToActivate(currentActivations);
            List<String> pluginsToRemoved = activationInformation.getPluginsToRemove(currentActivations);
            // A null result from an activation information is treated as an empty list.
            if (pluginsToActivate == null) {
                pluginsToActivate = Collections.emptyList();
            }
            if (pluginsToRemoved == null) {
                pluginsToRemoved = Collections.emptyList();
            }
            if (pluginsToActivate.isEmpty() && pluginsToRemoved.isEmpty()) {
                // no plugins activated or removed
                continue;
            }
            // The store error is checked only when some activation information requests a change;
            // without store access the plugins cannot be verified, so the user is asked.
            if (configManager.getServerError() != null) {
                SetupLogger.LOGGER.warn("[PluginUpdate] Error connecting store: " + configManager.getServerError());
                // we can not check the plugins
                return true;
            }

            for (String activate : pluginsToActivate) {
                SetupLogger.LOGGER.debug("[PluginUpdate] checking plugin to activate: " + activate + " -> " + currentActivations.get(activate));
                PluginMergedDetails plugin = configManager.getPlugin(activate, false, null);
                // A requested plugin that the store does not know is skipped and never triggers
                // the question.
                if (plugin == null) {
                    SetupLogger.LOGGER.debug("[PluginUpdate] plugin '" + activate + "' does not exist.");
                    // ignore this plugin it does not exists
                    continue;
                }
                // if one of the plugins is not activated we must ask
                if (plugin.getAvailableState() != AvailableState.Activated) {
                    SetupLogger.LOGGER.debug("[PluginUpdate] plugin '" + activate + "' should be activated.");
                    return true;
                }
            }
            for (String removed : pluginsToRemoved) {
                SetupLogger.LOGGER.debug("[PluginUpdate] plugin '" + removed + "' must be removed.");
                // Plugins missing from the activation map count as inactive, so removing them
                // needs no confirmation.
                boolean activated = currentActivations.getOrDefault(removed, Boolean.FALSE);
                if (!activated) {
                    SetupLogger.LOGGER.debug("[PluginUpdate] plugin '" + removed + "' is not active.");
                    // ignore this plugin it is not active
                    continue;
                }
                // one of the plugins will be removed
                return true;
            }
        }

        return false;
    }

    private Map<String, Boolean> getActivationStates(boolean includeServerPlugins) {
        Map<String, Boolean> activationStates = new HashMap<>();
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();

        if (includeServerPlugins) {
            ServerPluginManager pm = ServerPluginManager.getInstance();
            Arrays.asList(pm.getAvailablePlugins()).forEach(pluginId -> {
                activationStates.put(pluginId, Boolean.FALSE);
            });
            Arrays.asList(pm.getLoadedPlugins()).forEach(pluginId -> {
                activationStates.put(pluginId, Boolean.TRUE);
            });
        }
        // added values from configuration as they overwrite
        if (hasConfigValue(configuration, ConfigKey.PLUGINS_ACTIVATED)) {
            // The JSON map is assumed to hold Boolean values; any other value type would fail
            // later when the map is read as Boolean.
            activationStates.putAll(new Json().fromJson(getConfigValue(configuration, ConfigKey.PLUGINS_ACTIVATED), Map.class));
        }

        return activationStates;
    }

    /**
     * Adjust the given set of plugins to activate by the activation information of the installed plugins.
     * 
     * @param configManager The Plugin ConfigManager
     * @param pluginToActivate the set of plugins to activate
     */
    public void applyActivationChanges(PluginConfigManager configManager, Set<String> pluginToActivate) {
        List<PluginActivationInformation> migrationInformation = ServerPluginManager.getInstance().get(PluginActivationInformation.class);
        Map<String, Boolean> currentActivations = getActivationStates(true);
        for (PluginActivationInformation activationInformation : migrationInformation) {
            List<String> pluginsToActivate = activationInformation.getPluginsToActivate(currentActivations);
            if (pluginsToActivate != null) {
                pluginToActivate.addAll(pluginsToActivate);
            }
        }
        // All removals are applied after all additions, so a plugin that one entry activates and
        // another removes ends up removed.
        for (PluginActivationInformation activationInformation : migrationInformation) {
            final List<String> pluginsToDeactivate = activationInformation.getPluginsToRemove(currentActivations);
            if (pluginsToDeactivate != null) {
                pluginToActivate.removeAll(pluginsToDeactivate);
            }
        }
    }

    /**
     * Deactivate and uninstall all active plugins that must be removed.
     * 
     * @param configManager The Plugin ConfigManager
     */
    public void deactivateRemovedPlugins(PluginConfigManager configManager) {
        List<PluginActivationInformation> migrationInformation = ServerPluginManager.getInstance().get(PluginActivationInformation.class);
        Map<String, Boolean> currentActivations = getActivationStates(true);
        for (PluginActivationInformation activationInformation : migrationInformation) {
            final List<String> pluginsToDeactivate = activationInformation.getPluginsToRemove(currentActivations);
            if (pluginsToDeactivate != null) {
                for (String plugin : pluginsToDeactivate) {
                    // Only plugins that are currently active are deactivated and uninstalled; the
                    // activation states are read once before the loop and are not refreshed after
                    // each removal.
                    boolean activated = currentActivations.getOrDefault(plugin, Boolean.FALSE);
                    if (activated) {
                        SetupLogger.LOGGER.info("[PluginUpdate] plugin '" + plugin + "' will be removed.");
                        configManager.deactivate(plugin);
                        configManager.uninstallPlugin(plugin, false);
                    }
                }
            }
        }
    }

    /**
     * Helper method to access ConfigKey values.
     *
     * @param cfg the configuration
     * @param key the key to fetch
     * @return true if the configuration has a value for the given key.
     */
    private static boolean hasConfigValue(Configuration cfg, ConfigKey key) {
        return cfg.get(key.getKey()) != null;

    }

    /**
     * Helper method to access ConfigKey values.
     *
     * @param cfg the configuration
     * @param key the key to fetch
     * @return the value for the given key.
     */
    private static String getConfigValue(Configuration cfg, ConfigKey key) {
        // Falls back to the key's default, although hasConfigValue is checked beforehand here.
        return cfg.get(key.getKey(), key.getDefault());
    }
}
