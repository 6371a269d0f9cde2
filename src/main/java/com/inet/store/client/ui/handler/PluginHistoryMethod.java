package com.inet.store.client.ui.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.markdown.MarkDown2Html;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.utils.Version;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.shared.PluginMergedDetails;
import com.inet.store.client.ui.data.LoadPluginDetailsRequest;
import com.inet.store.client.ui.data.PluginHistoryResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Service method "store.pluginhistory" that renders a plugin's changelog and migration notes as
 * HTML, with one anchor per version.
 */
public class PluginHistoryMethod
        extends ServiceMethod<LoadPluginDetailsRequest, PluginHistoryResponse> {

    /**
     * Created lazily on first use and then shared by all calls; it is not guarded against
     * concurrent first use.
     */
    private static MarkDown2Html markdown;

    public PluginHistoryMethod() {
        super();
    }

    /**
     * Service method for loading the history of a plugin.
     * 
     * @param req The servlet request.
     * @param resp The servlet response.
     * @param requestObject The request data.
     * @return The service response.
     * @throws IOException If there is a problem during request handling.
     */
    public PluginHistoryResponse loadHistory(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                            LoadPluginDetailsRequest requestObject) throws IOException {

        PluginMergedDetails pluginDetails = LoadPluginDetailsMethod.resolvePluginDetails(requestObject);
        // A null result is returned when the plugin cannot be resolved, and also when it has no
        // changelog text.
        if (pluginDetails == null) {
            return null;
        }
        return buildHistory(pluginDetails);
    }

    /**
     * Builds the history information from the plugin information.
     *
     * @param pluginDetails the details of the plugin
     * @return the description if a history is present
     */
    public static @Nullable PluginHistoryResponse buildHistory(@Nonnull PluginMergedDetails pluginDetails) {
        // Add the list of changes to each plugin
        StringBuilder changeHistory = new StringBuilder();
        StringBuilder migrationHistory = new StringBuilder();

        String pluginName = pluginDetails.getName();

        // get all version in the correct order
        List<Version> changes = pluginDetails.getChanges()
                .stream()
                .map(v -> new Version(v))
                .collect(Collectors.toList());
        // Newest version first, so the latest entries appear at the top.
        changes.sort((v1, v2) -> v2.compareTo(v1));

        List<LocalizedKey> history = new ArrayList<>();
        List<LocalizedKey> migration = new ArrayList<>();
        for (Version version : changes) {
            // append the history
            appendEntry(changeHistory, history, version, pluginDetails.getChangelog(version),
                    "store.details.changelog.label");
            appendEntry(migrationHistory, migration, version, pluginDetails.getMigration(version),
                    "store.details.migrationto.label");
        }
        if (changeHistory.length() > 0) {
            return new PluginHistoryResponse(pluginName, changeHistory.toString(), history, migrationHistory.toString(), migration);
        } else {
            return null;
        }
    }

    /**
     * Helper for adding a new part to the details.
     *
     * @param html the HTML details
     * @param keys the anchor keys with their labels
     * @param version the version of the entry
     * @param text the description for the detail
     * @param labelkey the message key for the title of the entry
     */
    private static void appendEntry(StringBuilder html, List<LocalizedKey> keys, Version version, String text, String labelkey) {
        if (!StringFunctions.isEmpty(text)) {
            if (markdown == null) {
                markdown = new MarkDown2Html().hardbreak(true)
                        .blankTarget(true);
            }
            // create the history entry with a named anchor
            String idKey = version.toString().replaceAll("[^A-Za-z0-9]", "-");
            // The label is HTML-encoded because it is placed directly into the markup. The same
            // label is stored with the anchor for the navigation links.
            String label = StringFunctions.encodeHTML(PluginStoreClientPlugin.CLIENT_MSG.getMsg(labelkey, version), false);
            html.append("<div class=\"historylink\"><a name=\"" + idKey + "\"></a>");
            html.append("<h3 >");
            html.append(label);
            html.append("</h3>");
            html.append("</div>");
            keys.add(new LocalizedKey(idKey, label));

            html.append("<div class=\"historycontent\">");
            // Markdown is rendered with hard line breaks, and links open in a blank target.
            html.append(markdown.convert(text));
            html.append("</div>");
        }
    }

    @Override
    public String getMethodName() {
        return "store.pluginhistory";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Object invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Object param) throws IOException {
        return loadHistory(req, resp, (LoadPluginDetailsRequest)param);
    }

}
