package com.inet.store.client.ui.handler;

import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.utils.Version;
import com.inet.store.client.internal.ArtifactKey;
import com.inet.store.client.internal.MavenChannel;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.shared.PluginMergedDetails;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Service "store.icon" (type 2) that writes the icon bytes straight to the response instead of
 * returning a result object.
 */
public class PluginIconMethod
        extends ServiceMethod<Void, Void> {

    public PluginIconMethod() {
        super();
    }

    /**
     * Service method for loading icon of a plugin.
     * 
     * @param req The servlet request.
     * @param resp The servlet response.
     * @param requestObject The request data.
     * @return The service response.
     * @throws IOException If there is a problem during request handling.
     */
    public Void serveIcon(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                            Void requestObject) throws IOException {

        // Load the details for the plugin
        String pluginId = req.getParameter("pid");
        String version = req.getParameter("version");
        // A missing or unrecognised value parses as false.
        boolean betaVersion = Boolean.parseBoolean(req.getParameter("beta"));
        // On a non-public store an empty version is passed on as null rather than as an empty
        // string.
        if (StringFunctions.isEmpty(version)) {
            if (PluginConfigManager.getInstance().isPublicStore()) {
                // In the case no version is given, the newest available minor version is requested
                Set<ArtifactKey> sortedVersions = PluginConfigManager.getInstance().getAvailableMinorVersions();
                if (!sortedVersions.isEmpty()) {
                    // Select the newest minor version
                    ArtifactKey newestVersion = sortedVersions.stream().max((v1, v2) -> v1.getVersionValue().compareTo(v2.getVersionValue())).get();
                    // The channel of the newest version overrides the "beta" parameter.
                    betaVersion = newestVersion.getChannel().equals(MavenChannel.Beta);

                    Version versionValue = newestVersion.getVersionValue();
                    version = versionValue.getMajor() + "." + versionValue.getMinor();
                }
            } else {
                version = null;
            }
        }
        PluginMergedDetails pluginDetails = PluginConfigManager.getInstance().getPlugin(pluginId, betaVersion, version);

        byte[] icon = pluginDetails != null ? pluginDetails.getIcon() : null;
        // A missing plugin or a plugin without an icon falls back to the bundled default SVG, so a
        // response is always written.
        if (icon != null) {
            // Return the icon of the response
            AngularContentService.serveIcon(req, resp, icon);
        } else {
            // serve the default icon
            AngularContentService.serveStaticContent(req, resp,
                                                     getClass().getResource("/com/inet/store/client/images/plugin.svg"),
                                                     "", true);
        }
        return null;
    }

    @Override
    public String getMethodName() {
        return "store.icon";
    }

    @Override
    public short getMethodType() {
        return 2;
    }

    @Override
    public Object invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Object param) throws IOException {
        return serveIcon(req, resp, (Void)param);
    }

}
