package com.inet.store.client.ui.handler;

import com.inet.lib.io.FastByteArrayInputStream;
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
 * Service "store.teaser" (type 2) that serves a plugin's teaser image as PNG.
 */
public class PluginTeaserMethod
        extends ServiceMethod<Void, Void> {

    public PluginTeaserMethod() {
        super();
    }

    /**
     * Service method for loading teaser of a plugin.
     * 
     * @param req The servlet request.
     * @param resp The servlet response.
     * @param requestObject The request data.
     * @return The service response.
     * @throws IOException If there is a problem during request handling.
     */
    public Void serveTeaser(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                            Void requestObject) throws IOException {

        // Load the details for the plugin
        String pluginId = req.getParameter("pid");
        String version = req.getParameter("version");
        boolean betaVersion = Boolean.parseBoolean(req.getParameter("beta"));
        // Same version resolution as in the icon and screenshot services.
        if (StringFunctions.isEmpty(version)) {
            if (PluginConfigManager.getInstance().isPublicStore()) {
                // In the case no version is given, the newest available minor version is requested
                Set<ArtifactKey> sortedVersions = PluginConfigManager.getInstance().getAvailableMinorVersions();
                if (!sortedVersions.isEmpty()) {
                    // Select the newest minor version
                    ArtifactKey newestVersion = sortedVersions.stream().max((v1, v2) -> v1.getVersionValue().compareTo(v2.getVersionValue())).get();
                    betaVersion = newestVersion.getChannel().equals(MavenChannel.Beta);

                    Version versionValue = newestVersion.getVersionValue();
                    version = versionValue.getMajor() + "." + versionValue.getMinor();
                }
            } else {
                version = null;
            }
        }
        // The "pid" parameter is passed through unchecked, so a null or unknown id depends on how
        // getPlugin handles it.
        PluginMergedDetails pluginDetails = PluginConfigManager.getInstance().getPlugin(pluginId, betaVersion, version);

        byte[] teaser = pluginDetails != null ? pluginDetails.loadTeaser() : null;
        // Without a teaser nothing is written to the response; unlike the icon and screenshot
        // services, there is no fallback and no not-found response.
        if (teaser != null) {
            // Return the teaser in the response
            AngularContentService.serveStaticContent(req, resp, new FastByteArrayInputStream(teaser), System.currentTimeMillis(), "image/png", true);
        }
        return null;
    }

    @Override
    public String getMethodName() {
        return "store.teaser";
    }

    @Override
    public short getMethodType() {
        return 2;
    }

    @Override
    public Object invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Object param) throws IOException {
        return serveTeaser(req, resp, (Void)param);
    }

}
