/*
 * Brings store plugins up to date during setup, but only in production and only after the core
 * plugin's version has moved past its last migrated version, or on a new installation when the
 * setup runs automatically. hasPendingTasks refreshes the plugin list once with blockingUpdate and
 * then collects the candidate ids. execute collects the candidates again under a privileged
 * account scope and lets the PluginMigrationChecker adjust activations. It then downloads and
 * activates each candidate while reporting progress, unless the store reports a server error and
 * some plugins are affected, in which case it only raises a warning. Both managers are reached
 * through suppliers, the step runs once per setup, and it always asks for a server restart
 * afterwards.
 */
package com.inet.store.client.setup;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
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
 * Setup step that updates and activates the plugins.
 */
public class UpdatePluginSetupStep extends SetupStep<UpdatePluginSetupStepConfig> {

    private static final StepKey STEP_KEY = new StepKey("UpdatePluginsStep");

    /**
     * Makes sure blockingUpdate runs at most once per instance, whichever hasPendingTasks call
     * first gets past the version checks.
     */
    private boolean blockingUpdateDone;

    /**
     * Supplier of the plugin config manager.
     */
    private final Supplier<PluginConfigManager> pluginConfigManagerSupplier;

    /**
     * Supplier of the plugin manager.
     */
    private final Supplier<ServerPluginManager> serverPluginManagerSupplier;

    /**
     * Built from the same config manager supplier; used in hasPendingTasks and both before and
     * after the update loop in execute.
     */
    private PluginMigrationChecker migrationChecker;

    /**
     * Default constructor.
     */
    public UpdatePluginSetupStep() {
        // The suppliers delay the singleton lookups until first use; the two-argument constructor
        // accepts other suppliers.
        this(() -> PluginConfigManager.getInstance(), () -> ServerPluginManager.getInstance());
    }

    public UpdatePluginSetupStep(Supplier<PluginConfigManager> pluginConfigManagerSupplier,
                          Supplier<ServerPluginManager> serverPluginManagerSupplier) {
        this.pluginConfigManagerSupplier = pluginConfigManagerSupplier;
        this.serverPluginManagerSupplier = serverPluginManagerSupplier;
        migrationChecker = new PluginMigrationChecker(pluginConfigManagerSupplier);
    }

    @Override
    public StepKey stepKey() {
        return STEP_KEY;
    }

    @Override
    public String getStepDisplayName() {
        return PluginConfigManager.MSG.getMsg("setup.updatePluginStep.displayname");
    }

    /**
     * Starts with every plugin the manager lists as Updateable. If the manager is not a public
     * store and the system property setupautoexecution is "true" in any case, it also adds each
     * plugin marked true in the PLUGINS_ACTIVATED configuration that is currently Installable.
     * Example: config {a=true, b=false}, with a Installable, adds a and skips b. The returned set
     * is extended in place.
     */
    private Set<String> collectPluginsToUpdate() {
        PluginConfigManager pluginManager = pluginConfigManagerSupplier.get();
        //active and store plugins that can be updated
        Set<String> pluginsToUpdate = pluginManager //
                                                   .getPlugins(null, null, false, null, null) //
                                                   .stream() //
                                                   .filter(details -> details.getAvailableState() == AvailableState.Updateable) //
                                                   .map(PluginMergedDetails::getId) //
                                                   .collect(Collectors.toSet());

        //get all activated plugins from config if we are not running in public store mode
        //and add those that are installable
        if (!pluginManager.isPublicStore() && "true".equalsIgnoreCase(System.getProperty("setupautoexecution", "false"))) {
            // The configuration value is cast, unchecked, to a map from plugin id to activation
            // flag.
            Map<String, Boolean> activatedPlugins = (Map<String, Boolean>) ConfigurationManager.getInstance().getCurrent().getValue(ConfigKey.PLUGINS_ACTIVATED);
            for (Map.Entry<String, Boolean> entry : activatedPlugins.entrySet()) {
                String pluginId = entry.getKey();
                Boolean activated = entry.getValue();
                // Entries that are null or false are skipped, and so are plugins the manager does
                // not know or that are in any state other than Installable.
                if (activated != null && activated.booleanValue()) {
                    PluginMergedDetails plugin = pluginManager.getPlugin(pluginId, false, null);
                    if (plugin != null && plugin.getAvailableState() == AvailableState.Installable) {
                        pluginsToUpdate.add(pluginId);
                    }
                }
            }
        }

        return pluginsToUpdate;
    }

    @Override
    public boolean hasPendingTasks() {
        // Outside production the step never reports work, which matches execute returning at once
        // there.
        if (!ProductionEnvironmentCheck.inProduction()) {
            return false;
        }

        // early check if we have something to do
        Version lastVersion = getLastMigratedVersionOf(serverPluginManagerSupplier.get().getCorePluginId());
        if (lastVersion == null) {
            // nothing to do at a new installation unless the setup is executed automatically
            if (!"true".equalsIgnoreCase(System.getProperty("setupautoexecution", "false"))) {
                SetupLogger.LOGGER.debug("[PluginUpdate] Nothing to do in new installation");
                return false;
            }
        } else {
            // isHigherThan is strict. With last migrated 1.0 and core 1.1 the check continues;
            // with core 1.0 it returns false.
            Version coreVersion = serverPluginManagerSupplier.get().getPluginDescription(serverPluginManagerSupplier.get().getCorePluginId()).getVersion();
            if (!coreVersion.isHigherThan(lastVersion)) {
                SetupLogger.LOGGER.debug("[PluginUpdate] Core is up-to-date");
                return false;
            }
        }

        PluginConfigManager pluginManager = pluginConfigManagerSupplier.get();

        // update the plugin list synchronously, only once
        if (!blockingUpdateDone) {
            // The outer check avoids locking once the refresh is done; the inner check stops a
            // thread that waited on the lock from refreshing a second time.
            synchronized (this) {
                if (!blockingUpdateDone) {
                    pluginManager.blockingUpdate();
                    blockingUpdateDone = true;
                }
            }
        }

        Set<String> pluginsToUpdate = collectPluginsToUpdate();
        SetupLogger.LOGGER.debug("[PluginUpdate] Plugins to Update: " + pluginsToUpdate);

        // There is also work when the migration checker has tasks, even if no plugin needs
        // updating.
        return !pluginsToUpdate.isEmpty() || migrationChecker.hasPendingTasks();
    }

    @Override
    public ExecutionRestriction getExecutionRestriction() {
        return ExecutionRestriction.ONCE_PER_SETUP;
    }

    @Override
    public boolean doesRequireToRestartServerAfterExecution(UpdatePluginSetupStepConfig config) {
        return true;
    }

    @Override
    public void execute(UpdatePluginSetupStepConfig config, Map<String, String> windowResults) throws StepExecutionException {
        if (!ProductionEnvironmentCheck.inProduction()) {
            return;
        }

        PluginConfigManager pluginManager = pluginConfigManagerSupplier.get();

        // run with privileged rights
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            // Collected again here instead of reusing the hasPendingTasks result, so the set
            // reflects the current plugin states.
            Set<String> pluginsToUpdate = collectPluginsToUpdate();

            // check for plugins to activate/deactivate during migration
            migrationChecker.applyActivationChanges(pluginManager, pluginsToUpdate);

            // skip the update if the store can not be accessed
            if (!warnAboutBlockedPlugins(pluginManager, pluginsToUpdate)) {

                List<PluginMergedDetails> detailsToActivate = getPluginsToActivate(pluginManager, pluginsToUpdate);

                double currentProgress = 0.0;
                // Example: 4 plugins give 25.0 each, so progress is reported as 0, 25, 50 and 75
                // before each plugin. With an empty list the division yields Infinity, but the
                // loop body never runs.
                double progressPerPlugin = 100.0 / detailsToActivate.size();

                int pluginNumber = 1;
                for (PluginMergedDetails details : detailsToActivate) {
                    // Copied into a final local so the message lambda captures this plugin's
                    // 1-based position.
                    final int thisPluginNumber = pluginNumber;
                    getStepExecutionProgressListener().progressInfoUpdated(new StepExecutionProgressInfo((int) currentProgress, () -> {
                        // The plugin is looked up again when the message is built, so the name
                        // shown is current at that moment.
                        final PluginMergedDetails detailsToFetchCurrentName = pluginManager.getPlugin(details.getId(), false, null);
                        final String currentName = detailsToFetchCurrentName.getName();
                        return PluginConfigManager.MSG.getMsg("setup.updatePluginStep.currentPlugin", currentName, thisPluginNumber, detailsToActivate.size());
                    }));

                    // InProgress and Activated only log. Updateable and Installable download and
                    // then fall through to activate. Deactivated only activates. Any other state
                    // does nothing.
                    switch (details.getAvailableState()) {
                    case InProgress:
                        SetupLogger.LOGGER.warn("[PluginUpdate] Plugin is in progress:" + details.getId());
                        break;
                    case Updateable:
                    case Installable:
                        SetupLogger.LOGGER.info(String.format("Update Plugin %s to %s", details.getName(), details.getUpdatedVersion()));
                        // A failed download is logged and added as an error warning without
                        // stopping the loop; the fall-through still calls activate for that
                        // plugin.
                        try {
                            pluginManager.downloadPlugin(details.getId(), false, null);
                        } catch (IOException e) {
                            SetupLogger.LOGGER.error(e);
                            StepExecutionWarnings.get().error(() -> {
                                return PluginConfigManager.MSG.getMsg("setup.updatePluginStep.couldNotUpdatePlugin", details.getName(), StringFunctions.getUserFriendlyErrorMessage(e));
                            });
                        }
                        //$FALL-THROUGH$
                    case Deactivated:
                        pluginManager.activate(details.getId());
                        break;
                    case Activated:
                        SetupLogger.LOGGER.warn("[PluginUpdate] Plugin already installed:" + details.getId());
                        break;
                    default:
                    }

                    // Progress advances after every plugin, whatever its outcome.
                    currentProgress += progressPerPlugin;
                    pluginNumber++;
                }
            }

            // Runs after the loop and also when the update was skipped for blocked plugins, still
            // inside the privileged scope.
            migrationChecker.deactivateRemovedPlugins(pluginManager);
        }
    }

    /**
     * Resolves ids to details and logs and drops ids the manager does not know as well as plugins
     * already Activated. The list follows the set's iteration order.
     */
    private List<PluginMergedDetails> getPluginsToActivate(PluginConfigManager pluginManager, Set<String> pluginsToUpdate) {
        List<PluginMergedDetails> detailsToActivate = new ArrayList<>(pluginsToUpdate.size());
        for (String id : pluginsToUpdate) {
            PluginMergedDetails details = pluginManager.getPlugin(id, false, null);
            if (details != null) {
                switch (details.getAvailableState()) {
                case Activated:
                    SetupLogger.LOGGER.info("[PluginUpdate] Plugin already installed:" + details.getId());
                    break;
                default:
                    detailsToActivate.add(details);
                }
            } else {
                SetupLogger.LOGGER.info("[PluginUpdate] Plugin to activate does not exist:" + id);
            }
        }
        return detailsToActivate;
    }

    /**
     * Returns true only when the manager reports a server error and at least one plugin is
     * affected; execute then skips all downloads. A candidate is affected if it is unknown, not
     * running, or running at a version older than the application.
     */
    private boolean warnAboutBlockedPlugins(PluginConfigManager pluginManager, Set<String> pluginsToUpdate) {
        if (pluginManager.getServerError() != null) {
            List<String> pluginIds = new ArrayList<>();

            // running plugins are only reported if they are older than the application
            Version appVersion = ApplicationDescription.get().getVersion();

            for (String pluginId : pluginsToUpdate) {
                PluginMergedDetails details = pluginManager.getPlugin(pluginId, false, null);

                if (details == null || !details.isRunning()) {
                    pluginIds.add(pluginId);
                } else {
                    // Example: with application version 2.0, a running plugin at 1.5 is listed,
                    // while one at 2.0 is not.
                    Version pluginVersion = new Version(details.getVersion());
                    if (appVersion.isHigherThan(pluginVersion)) {
                        pluginIds.add(pluginId);
                    }
                }
            }

            // report also the plugins that failed to load because of version or dependency problems
            ServerPluginManager serverPluginManager = serverPluginManagerSupplier.get();
            for (String pluginId : serverPluginManager.getAvailablePlugins()) {
                Object cause = serverPluginManager.getPluginLoadError(pluginId);
                // Adds every available plugin whose load failed with a VERSION or DEPENDENCY
                // cause, skipping ids that are already listed.
                if ((ServerPluginManager.PluginLoadFailCause.VERSION == cause || ServerPluginManager.PluginLoadFailCause.DEPENDENCY == cause) && !pluginIds.contains(pluginId)) {
                    pluginIds.add(pluginId);
                }
            }

            if (pluginIds.isEmpty()) {
                return false;
            }
            // sort to have the list always in same order
            Collections.sort(pluginIds);

            SetupLogger.LOGGER.warn("Cannot update plugins: " + pluginManager.getServerError());
            // The HTML text is built only when the warning is read. It holds the localized message
            // with two store links, followed by one list item per sorted plugin id that links to
            // that plugin's store page.
            StepExecutionWarnings.get().warn(() -> {
                String errorText = PluginConfigManager.MSG.getMsg("setup.updatePluginStep.cannotConnectToStore", "<a href=\"https://store.vendor.example\" target=\"_blank\">Public Store</a>", "<a href=\"../store\" target=\"_blank\">Store</a>");
                errorText += "<ul>";
                for (String pluginId : pluginIds) {
                    errorText += "<li> <a href=\"https://store.vendor.example/pid/" + pluginId + "\" target=\"_blank\">" + pluginId + "</a></li> ";
                }
                errorText += "</ul>";
                return errorText;
            });
            return true;
        }
        return false;
    }

    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority(6);
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage(UpdatePluginSetupStepConfig config) {
        return () -> {
            return PluginConfigManager.MSG.getMsg("setup.updatePluginStep.executionMessage");
        };
    }

    @Override
    public UpdatePluginSetupStepConfig updateConfiguration(StepConfigurationStorage storage, StepsRepository repository, UpdatePluginSetupStepConfig existingConfig, StepKey currentStepKey) {
        PluginConfigManager pluginManager = pluginConfigManagerSupplier.get();
        // The config records whether the store was reachable, meaning no server error, at the time
        // the configuration was built.
        return new UpdatePluginSetupStepConfig(pluginManager.getServerError() == null);
    }

    @Override
    public SetupStepProblems findProblemsWithConfig(UpdatePluginSetupStepConfig config) {
        // A config flagged as first invocation always yields a problem list with one error entry;
        // null and any other config are checked by the superclass.
        if (config != null && config.isFirstInvocation()) {
            SetupStepProblems problems = new SetupStepProblems();
            problems.addError("Dummy");
            return problems;
        }
        return super.findProblemsWithConfig(config);
    }

}
