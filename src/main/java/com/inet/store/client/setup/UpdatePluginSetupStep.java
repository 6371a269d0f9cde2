package com.inet.store.client.setup;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.website.WellKnownWebsites;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionProgressInfo;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.shared.utils.ProductionEnvironmentCheck;
import com.inet.shared.utils.Version;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.shared.AvailableState;
import com.inet.store.client.shared.PluginMergedDetails;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * {@link SetupStep} called when a plugin or core update is found.
 */
public class UpdatePluginSetupStep extends SetupStep<UpdatePluginSetupStepConfig> {

    private static final StepKey STEP_KEY = new StepKey("UpdatePluginsStep");

    /**
     * Guarded by double-checked locking in hasPendingTasks so the blocking store refresh runs at
     * most once per instance.
     */
    private boolean blockingUpdateDone;

    private final Supplier<PluginConfigManager> configManagerSupplier;

    private final Supplier<ServerPluginManager> pluginManagerSupplier;
    /**
     * The updater to migrate between old plugins.
     */
    private PluginActivationUpdater activationUpdater;


    /**
     * New instance
     * @param configManagerSupplier provides the configuration manager
     * @param pluginManagerSupplier provides the plugin manager.
     */
    public UpdatePluginSetupStep(Supplier<PluginConfigManager> configManagerSupplier,
            Supplier<ServerPluginManager> pluginManagerSupplier) {
        this.configManagerSupplier = configManagerSupplier;
        this.pluginManagerSupplier = pluginManagerSupplier;
        this.activationUpdater = new PluginActivationUpdater(this.configManagerSupplier);
    }

    /**
     * Creates a new Instance
     */
    public UpdatePluginSetupStep() {
        // The default suppliers look up the singletons on each call instead of capturing them at
        // construction.
        this(()-> PluginConfigManager.getInstance(), ()->ServerPluginManager.getInstance());
    }

    /**
     * The key of this step.
     * @return the key
     * @see com.inet.setupwizard.api.SetupStep#stepKey()
     */
    public StepKey stepKey() {
        return STEP_KEY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStepDisplayName() {
        return PluginConfigManager.MSG.getMsg("setup.updatePluginStep.displayname");
    }

    /**
     * @return all plugins to update
     */
    private Set<String> getPluginsToUpdate() {
        final PluginConfigManager pluginConfigManager = configManagerSupplier.get();

        // Beta plugins are requested only when the store offers nothing but beta plugins.
        Set<String> result = pluginConfigManager
                .getPlugins(null, null, pluginConfigManager.hasOnlyBetaPlugins(), null, null)
                .stream()
                .filter(plugin -> plugin.getAvailableState() == AvailableState.Updateable)
                .map(PluginMergedDetails::getId)
                .collect(Collectors.toSet());

        // with a non public store and automatic setup execution also install the plugins which are
        // marked as activated in the configuration but are only installable
        if (!pluginConfigManager.isPublicStore() && System.getProperty("setupautoexecution", "false").equalsIgnoreCase("true")) {
            // Assumes the configured value is a non-null map of plugin id to active flag.
            Map<String, Boolean> setPluginState = ConfigurationManager.getInstance().getCurrent().getValue(ConfigKey.PLUGINS_ACTIVATED);
            for (Map.Entry<String, Boolean> e : setPluginState.entrySet()) {
                String pluginId = e.getKey();
                Boolean active = e.getValue();
                // Null and false values both mean the plugin is not wanted.
                if (active != null && active.booleanValue()) {
                    PluginMergedDetails plugin = pluginConfigManager.getPlugin(pluginId, false, null);
                    if (plugin != null && plugin.getAvailableState() == AvailableState.Installable) {
                        result.add(pluginId);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Checks if this step will have any work to do.
     * @return true - if there is at least one update available
     * @see com.inet.setupwizard.api.SetupStep#hasPendingTasks()
     */
    @Override
    public boolean hasPendingTasks() {
        // Outside production the step never runs, so development environments are left untouched.
        if (!ProductionEnvironmentCheck.inProduction()) {
            return false;
        }
        final Version lastMigratedVersion = getLastMigratedVersionOf(pluginManagerSupplier.get().getCorePluginId());
        // A null last migrated version means a fresh installation, which has no updates to apply
        // unless the setup runs automatically.
        if (lastMigratedVersion == null) {
            if (!System.getProperty("setupautoexecution", "false").equalsIgnoreCase("true")) {
                SetupLogger.LOGGER.debug("[PluginUpdate] Nothing to do in new installation");
                return false; // nothing to do in a new installation
            }
        } else {
            Version currentVersion = pluginManagerSupplier.get().getPluginDescription(pluginManagerSupplier.get().getCorePluginId()).getVersion();
            // Only major and minor are compared, so a change in any finer version part alone does
            // not trigger the store check.
            if (lastMigratedVersion.getMajor() == currentVersion.getMajor() && lastMigratedVersion.getMinor() == currentVersion.getMinor()) {
                // Core is up-to-date, return fast to avoid the blocking update
                SetupLogger.LOGGER.debug("[PluginUpdate] Core is up-to-date");
                return false;
            }
        }
        final PluginConfigManager pluginConfigManager = configManagerSupplier.get();
        // The blocking update refreshes the store data that getPluginsToUpdate and the activation
        // check read, so it has to happen first.
        if (!blockingUpdateDone) {
            synchronized (this) {
                if (!blockingUpdateDone) {
                    pluginConfigManager.blockingUpdate();
                    blockingUpdateDone = true;
                }
            }
        }

        Set<String> pluginsToUpdate = getPluginsToUpdate();
        SetupLogger.LOGGER.debug("[PluginUpdate] Plugins to Update: " + pluginsToUpdate);
        // The updatable set is evaluated first; the activation check runs only when there is
        // nothing to update.
        return !pluginsToUpdate.isEmpty() || activationUpdater.hasPendingTasks();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExecutionRestriction getExecutionRestriction() {
        return ExecutionRestriction.ONCE_PER_SETUP;
    }

    /**
     * @param configuration the step configuration
     * @return always true, the server must be restarted after this step
     */
    public boolean requiresRestart(UpdatePluginSetupStepConfig configuration) {
        return true;
    }

    /**
     * Activate, install and update plugins.
     * @param configuration the plugin configuration (may or may not require a restart)
     * @param servletParams the parameters passed to this servlet at startup time
     * @throws StepExecutionException if a setup step execution fails
     */
    public void runUpdates(UpdatePluginSetupStepConfig configuration, Map<String, String> servletParams) throws StepExecutionException {
        if (!ProductionEnvironmentCheck.inProduction()) {
            return;
        }
        final PluginConfigManager pluginConfigManager = configManagerSupplier.get();
        // Execute as admin
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {

            Set<String> pluginsToUpdate = getPluginsToUpdate();
            // add the plugins to activate and drop the plugins to remove
            activationUpdater.pruneActivationSet(pluginConfigManager, pluginsToUpdate);
            // When the store cannot be reached and some plugins are affected, nothing is
            // downloaded or activated, but obsolete plugins are still removed below.
            if (!warnIfCannotConnect(pluginConfigManager, pluginsToUpdate)) {
                List<PluginMergedDetails> pendingPlugins = getPendingPlugins(pluginConfigManager, pluginsToUpdate);
                double value = 0;
                // With four pending plugins the progress goes 0, 25, 50, 75; an empty list gives
                // Infinity, which is harmless because the loop never runs.
                double delta = 100.0 / pendingPlugins.size();
                int count = 1;
                for (PluginMergedDetails plugin : pendingPlugins) {
                    final int pluginCounter = count;
                    // The message is computed lazily, so the name is read from the store when it
                    // is shown and not when it is queued.
                    getStepExecutionProgressListener().progressInfoUpdated(new StepExecutionProgressInfo((int)value, () -> {
                        // query the plugin again to get its current name
                        String displayName = pluginConfigManager.getPlugin(plugin.getId(), false, null).getName();
                        return PluginConfigManager.MSG.getMsg("setup.updatePluginStep.currentPlugin", displayName, pluginCounter, pendingPlugins.size());
                    }));
                    switch (plugin.getAvailableState()) {
                        case Activated:
                            SetupLogger.LOGGER.warn("[PluginUpdate] Plugin already installed:" + plugin.getId());
                            break;
                        case InProgress:
                            SetupLogger.LOGGER.warn("[PluginUpdate] Plugin is in progress:" + plugin.getId());
                            break;
                        case Installable:
                        case Updateable:
                            SetupLogger.LOGGER.info(String.format("Update Plugin %s to %s", plugin.getName(), plugin.getUpdatedVersion()));
                            try {
                                pluginConfigManager.downloadPlugin(plugin.getId(), false, null);
                            } catch (IOException e) {
                                SetupLogger.LOGGER.error(e);
                                // report a warning and continue, the plugin is still activated below
                                StepExecutionWarnings.get().error(() -> PluginConfigManager.MSG.getMsg("setup.updatePluginStep.couldNotUpdatePlugin", plugin.getName(), StringFunctions.getUserFriendlyErrorMessage(e)));
                            }
                        // Installable and Updateable fall through to here on purpose, so a
                        // downloaded plugin, or one whose download failed, is also activated.
                        case Deactivated:
                            pluginConfigManager.activate(plugin.getId());
                            break;
                    }
                    value += delta;
                    count++;
                }
            }
            // and now deactivate and remove obsolete plugins
            activationUpdater.deactivateObsoletePlugins(pluginConfigManager);
        }
    }

    /**
     * This maps the given pluginsToUpdate to PluginMergedDetails and filters/warns if some of them doesn't exist/are already installed.
     * @param pluginConfigManager the store config
     * @param pluginsToUpdate the plugin set to update
     * @return only plugins which are not installed and where a installation is required.
     */
    private List<PluginMergedDetails> getPendingPlugins(PluginConfigManager pluginConfigManager, Set<String> pluginsToUpdate) {
        // The iteration order follows the set, so the order of installs is not fixed.
        List<PluginMergedDetails> result = new ArrayList<>(pluginsToUpdate.size());
        for (String id : pluginsToUpdate) {
            PluginMergedDetails plugin = pluginConfigManager.getPlugin(id, false, null);
            if (plugin == null) {
                SetupLogger.LOGGER.info("[PluginUpdate] Plugin to activate does not exist:" + id);
            } else if (plugin.getAvailableState() == AvailableState.Activated) {
                SetupLogger.LOGGER.info("[PluginUpdate] Plugin already installed:" + plugin.getId());
            } else {
                result.add(plugin);
            }
        }
        return result;
    }

    /**
     * Check if we can connect to the store and warn about the affected plugins if not.
     * @param pluginConfigManager the current plugin configuration
     * @param activatedPlugins  the plugins which are currently installed or have to be installed due to the current {@link com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation}.
     * @return true if we found a error during connecting to a store and there are affected plugins.
     */
    private boolean warnIfCannotConnect(PluginConfigManager pluginConfigManager, Set<String> activatedPlugins) {
        // Only runs the checks when a store error exists; without one, the update goes ahead
        // normally.
        if (pluginConfigManager.getServerError() != null) {
            List<String> missingPlugins = new ArrayList<>();
            Version productVersion = ApplicationDescription.get().getVersion();
            for (String installedPlugin : activatedPlugins) {
                PluginMergedDetails details = pluginConfigManager.getPlugin(installedPlugin, false, null);
                if (details != null && details.isRunning()) {
                    // A running plugin counts as missing when the product version is newer,
                    // because without the store no matching update can be fetched.
                    if (productVersion.isHigherThan(new Version(details.getVersion()))) {
                        // a plugin is running but its version is lower than the current product version
                        missingPlugins.add(installedPlugin);
                    }
                } else {
                    // this plugin is not running
                    missingPlugins.add(installedPlugin);
                }
            }

            // Notify about all plugins which could not be loaded due to version or dependency problems.
            ServerPluginManager pluginManager = pluginManagerSupplier.get();
            for (String pluginId : pluginManager.getAvailablePlugins()) {
                Object loadError = pluginManager.getPluginLoadError(pluginId);
                // Plugins that failed to load because of version or dependency problems are added
                // too, each only once.
                if ((ServerPluginManager.PluginLoadFailCause.VERSION == loadError || ServerPluginManager.PluginLoadFailCause.DEPENDENCY == loadError)
                        && !missingPlugins.contains(pluginId)) {
                    missingPlugins.add(pluginId);
                }
            }

            // if we know all plugins are valid and loaded there is nothing more todo.
            if (missingPlugins.isEmpty()) {
                return false;
            }
            // Sorted so the warning lists the plugins in a stable order.
            Collections.sort(missingPlugins);

            SetupLogger.LOGGER.warn("Cannot update plugins: " + pluginConfigManager.getServerError());
            StepExecutionWarnings.get().warn(() -> {
                final String strPublicStore = "<a href=\"" + WellKnownWebsites.STORE_BASE_URL + "\" target=\"_blank\">Public Store</a>";
                final String strStore = "<a href=\"" + "../store" + "\" target=\"_blank\">Store</a>";
                String message = PluginConfigManager.MSG.getMsg("setup.updatePluginStep.cannotConnectToStore", strPublicStore, strStore) + "<ul>";
                for (String installedPlugin : missingPlugins) {
                    message += "<li> <a href=\"" + WellKnownWebsites.STORE_BASE_URL + "pid/" + installedPlugin + "\" target=\"_blank\">" + installedPlugin + "</a></li> ";
                }
                return message + "</ul>";
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * The priority of this step.
     * @return the priority
     * @see com.inet.setupwizard.api.SetupStep#getPriority()
     */
    @Override
    public SetupStepPriority getPriority() {
        // Priority 6 decides where this step runs relative to the other setup steps.
        return new SetupStepPriority(6);
    }

    /**
     * The message shown for the execution of this step.
     * @param configuration the plugin configuration (may or may not require a restart)
     * @return the execution message
     * @see com.inet.setupwizard.api.SetupStep#getExecutionInfoMessage
     */
    public InfoMessageGetter createExecutionMessage(UpdatePluginSetupStepConfig configuration) {
        return () -> PluginConfigManager.MSG.getMsg("setup.updatePluginStep.executionMessage");
    }

    /**
     * Set if a connection to the web store is possible.
     * @param storage the configuration storage
     * @param repository the repository
     * @param previousConfiguration the previous configuration
     * @param updatedOnKey the key to update
     * @return the update configuration
     * @see com.inet.setupwizard.api.SetupStep#updateConfiguration
     */
    public UpdatePluginSetupStepConfig createStepConfiguration(StepConfigurationStorage storage, StepsRepository repository,
            UpdatePluginSetupStepConfig previousConfiguration, StepKey updatedOnKey) {
        PluginConfigManager configManager = configManagerSupplier.get();
        // Recomputed on every call, so the stored flag reflects the store's reachability at that
        // moment.
        return new UpdatePluginSetupStepConfig(configManager.getServerError() == null);
    }

    /**
     * Reports a placeholder problem for a newly created configuration.
     * @param config the configuration
     * @return the problems
     * @see com.inet.setupwizard.api.SetupStep#findProblemsWithConfig
     */
    public SetupStepProblems findConfigProblems(UpdatePluginSetupStepConfig config) {
        // A configuration just created by the public constructor always reports an error, so the
        // wizard does not treat it as complete.
        if (config != null && config.isFirstInvocation()) {
            SetupStepProblems problems = new SetupStepProblems();
            problems.addError("Dummy");
            return problems;
        }
        return super.findProblemsWithConfig(config);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UpdatePluginSetupStepConfig updateConfiguration(StepConfigurationStorage storage, StepsRepository repository,
            UpdatePluginSetupStepConfig configuration, StepKey key) {
        return createStepConfiguration(storage, repository, configuration, key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InfoMessageGetter getExecutionInfoMessage(UpdatePluginSetupStepConfig configuration) {
        return createExecutionMessage(configuration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(UpdatePluginSetupStepConfig configuration, Map<String, String> servletParams) throws StepExecutionException {
        runUpdates(configuration, servletParams);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SetupStepProblems findProblemsWithConfig(UpdatePluginSetupStepConfig configuration) {
        return findConfigProblems(configuration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean doesRequireToRestartServerAfterExecution(UpdatePluginSetupStepConfig configuration) {
        return requiresRestart(configuration);
    }

}
