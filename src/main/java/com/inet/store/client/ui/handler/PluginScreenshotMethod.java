package com.inet.store.client.ui.handler;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.servlet.ServletUtils;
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
 * Service "store.screenshot" (type 2) that serves one screenshot of a plugin as PNG, selected by
 * its index in "nr".
 */
public class PluginScreenshotMethod
        extends ServiceMethod<Void, Void> {

    public PluginScreenshotMethod() {
        super();
    }

    /**
     * Service method for loading screenshot of a plugin.
     * 
     * @param req The servlet request.
     * @param resp The servlet response.
     * @param requestObject The request data.
     * @return The service response.
     * @throws IOException If there is a problem during request handling.
     */
    public Void serveScreenshot(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                            Void requestObject) throws IOException {

        // Load the details for the plugin
        String pluginId = req.getParameter("pid");
        String version = req.getParameter("version");
        boolean betaVersion = Boolean.parseBoolean(req.getParameter("beta"));
        // Same version resolution as in PluginIconMethod; a null version is used when the store is
        // not public.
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
        // A missing or non-numeric "nr" selects screenshot 0.
        int nr = 0;
        try {
            nr = Integer.parseInt(req.getParameter("nr"));
        } catch (NumberFormatException e) {
            // keep 0
        }
        PluginMergedDetails pluginDetails = PluginConfigManager.getInstance().getPlugin(pluginId, betaVersion, version);

        byte[] screenshot = pluginDetails != null ? pluginDetails.loadScreenshot(nr) : null;
        // If the plugin or the screenshot is missing, a not-found response is sent instead.
        if (screenshot != null) {
            // Return the screenshot in the response
            AngularContentService.serveStaticContent(req, resp, new FastByteArrayInputStream(screenshot), System.currentTimeMillis(), "image/png", true);
        } else {
            // serve not-exist
            ServletUtils.sendFileNotExist(req, resp);
        }
        return null;
    }

    @Override
    public String getMethodName() {
        return "store.screenshot";
    }

    @Override
    public short getMethodType() {
        return 2;
    }

    @Override
    public Object invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Object param) throws IOException {
        return serveScreenshot(req, resp, (Void)param);
    }

}
