/*
 * Handles the store.executeaction call, which maps action names to lists of plugin ids. Each
 * plugin id under a known action becomes its own StoreWorker task tagged with the client id.
 * Activate and deactivate call the config manager directly; install downloads and then activates;
 * uninstall deactivates and then removes; uninstallupdates removes only the installed update. The
 * call is refused in a public store and returns null without reading any task result.
 */
package com.inet.store.client.ui.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.internal.StoreWorker;
import com.inet.store.client.ui.data.ExecuteActionRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class ExecuteActionServiceMethod extends ServiceMethod<ExecuteActionRequest, Void> {

    @Override
    public String getMethodName() {
        return "store.executeaction";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    public Void executeActions( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, ExecuteActionRequest requests )
            throws IOException {
        // A public store may only be browsed, so no action is submitted there.
        if( PluginConfigManager.getInstance().isPublicStore() ) {
            throw new ClientMessageException( PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.error.notallowed" ) );
        }

        final Map<String, List<String>> actionToPluginMap = requests.getActions();
        final boolean betaFlag = requests.isBetaVersions();
        final String version = requests.getVersion();
        final String clientId = requests.getClientID();

        // Each entry is one action; keys outside the five cases are ignored because the switch has
        // no default branch.
        for (var entry : actionToPluginMap.entrySet()) {
            switch (entry.getKey()) {
                case "activate" -> {
                    for (var pluginId : entry.getValue()) {
                        // Each plugin id becomes its own task, so one failing plugin does not stop
                        // the others from being submitted.
                        StoreWorker.getInstance().submit(new StoreWorker.WorkerTask(pluginId, clientId) {
                                public Boolean execute() {
                                    // The task's result is the activation result of the config
                                    // manager.
                                    return PluginConfigManager.getInstance().activate(getPluginId());
                                }
                                // get runs execute on whatever thread the worker calls it from;
                                // the same pattern is used in every case below.
                                @Override public Boolean get() {
                                    return execute();
                                }
                            });
                    }
                }
                case "deactivate" -> {
                    for (var pluginId : entry.getValue()) {
                        StoreWorker.getInstance().submit(new StoreWorker.WorkerTask(pluginId, clientId) {
                                public Boolean execute() {
                                    return PluginConfigManager.getInstance().deactivate(getPluginId());
                                }
                                @Override public Boolean get() {
                                    return execute();
                                }
                            });
                    }
                }
                case "install" -> {
                    for (var pluginId : entry.getValue()) {
                        StoreWorker.getInstance().submit(new StoreWorker.WorkerTask(pluginId, clientId) {
                                public Boolean execute() {
                                    try {
                                        // Uses the request's beta flag and version to choose the
                                        // download, and activates only after the download returns
                                        // without an exception.
                                        PluginConfigManager.getInstance().downloadPlugin(pluginId, betaFlag, version);
                                        PluginConfigManager.getInstance().activate(pluginId);
                                        return true;
                                    } catch (IOException exc) {
                                        LogManager.getApplicationLogger().error(exc);
                                        // The IOException is logged in full, and the client sees
                                        // only a user-friendly message.
                                        throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(exc));
                                    }
                                }
                                @Override public Boolean get() {
                                    return execute();
                                }
                            });
                    }
                }
                case "uninstall" -> {
                    for (var pluginId : entry.getValue()) {
                        StoreWorker.getInstance().submit(new StoreWorker.WorkerTask(pluginId, clientId) {
                                public Boolean execute() {
                                    // Deactivation runs before removal; false makes
                                    // uninstallPlugin remove the plugin itself rather than only
                                    // its update.
                                    PluginConfigManager.getInstance().deactivate(pluginId);
                                    PluginConfigManager.getInstance().uninstallPlugin(pluginId, false);
                                    return true;
                                }
                                @Override public Boolean get() {
                                    return execute();
                                }
                            });
                    }
                }
                case "uninstallupdates" -> { //uninstall the plugin: only uninstall the update
                    for (var pluginId : entry.getValue()) {
                        StoreWorker.getInstance().submit(new StoreWorker.WorkerTask(pluginId, clientId) {
                                public Boolean execute() {
                                    // true limits removal to the installed update; the plugin is
                                    // not deactivated first.
                                    PluginConfigManager.getInstance().uninstallPlugin(pluginId, true);
                                    return true;
                                }
                                @Override public Boolean get() {
                                    return execute();
                                }
                            });
                    }
                }
            }
        }

        // Tasks are only submitted here; their outcome is not awaited or reported in the response.
        return null;// nothing to return
    }

    @Override
    public Object invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object data )
            throws IOException {
        return executeActions( request, response, (ExecuteActionRequest)data );
    }
}
