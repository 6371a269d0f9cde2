package com.inet.store.client.ui.handler;

import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.utils.Version;
import com.inet.store.client.internal.ArtifactKey;
import com.inet.store.client.internal.MavenChannel;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.shared.PluginMergedDetails;
import com.inet.store.client.ui.data.LoadPluginDetailsRequest;
import com.inet.store.client.ui.data.LoadPluginDetailsResponse;
import com.inet.store.client.ui.data.PluginDetailsDescription;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Service method "store.loadplugindetails" that resolves one plugin and wraps its description,
 * together with the request number, into the response.
 */
public class LoadPluginDetailsMethod
        extends ServiceMethod<LoadPluginDetailsRequest, LoadPluginDetailsResponse> {

    public LoadPluginDetailsMethod() {
        super();
    }

    /**
     * Service method for loading details of a plugin.
     * 
     * @param req The servlet request.
     * @param resp The servlet response.
     * @param requestObject The request data.
     * @return The service response.
     * @throws IOException If there is a problem during request handling.
     */
    public LoadPluginDetailsResponse loadDetails(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                            LoadPluginDetailsRequest requestObject) throws IOException {

        // Load the details for the plugin
        PluginMergedDetails pluginDetails = resolvePluginDetails(requestObject);

        // Stays null when no plugin matches, so the response then carries only the request number.
        PluginDetailsDescription pluginDescription = null;
        if (pluginDetails != null) {
            // The beta flag and version passed here come from the original request, not from any
            // newest-minor values chosen inside resolvePluginDetails.
            pluginDescription = PluginDetailsDescription.from(pluginDetails, requestObject.isBetaVersions(), requestObject.getVersion());
        }
        return new LoadPluginDetailsResponse(requestObject.getRequestNumber(), pluginDescription);

    }

    @Override
    public String getMethodName() {
        return "store.loadplugindetails";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Helper for loading the details of the requested plugin.
     * 
     * @param requestObject the data for the plugin details request
     * @return the details of the plugin
     * @throws IOException if the details could not be loaded
     */
    public static @Nullable PluginMergedDetails resolvePluginDetails(LoadPluginDetailsRequest requestObject) throws IOException {
        String pluginId = requestObject.getId();
        String version = requestObject.getVersion();
        boolean betaVersion = requestObject.isBetaVersions();
        // The newest-minor default applies only on the public store; elsewhere an empty version is
        // passed on to getPlugin unchanged.
        if (StringFunctions.isEmpty(version) && PluginConfigManager.getInstance().isPublicStore()) {
            // In the case no version is given, the newest available minor version is requested
            Set<ArtifactKey> sortedVersions = PluginConfigManager.getInstance().getAvailableMinorVersions();
            // With no known minor versions, the request's own empty version and beta flag are
            // kept.
            if (!sortedVersions.isEmpty()) {
                // Select the newest minor version
                ArtifactKey newestVersion = sortedVersions.stream().max((v1, v2) -> v1.getVersionValue().compareTo(v2.getVersionValue())).get();
                // The channel of the chosen version overrides the beta flag sent by the client.
                betaVersion = newestVersion.getChannel().equals(MavenChannel.Beta);

                Version versionValue = newestVersion.getVersionValue();
                // Only major and minor are kept, e.g. a version 23.10.5 becomes "23.10".
                version = versionValue.getMajor() + "." + versionValue.getMinor();
            }
        }
        return PluginConfigManager.getInstance().getPlugin(pluginId, betaVersion, version);
    }

    @Override
    public Object invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Object param) throws IOException {
        return loadDetails(req, resp, (LoadPluginDetailsRequest)param);
    }

}
