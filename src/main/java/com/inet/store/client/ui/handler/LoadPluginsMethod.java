/*
 * Answers the "store.loadplugins" call by returning matching plugins grouped by category name,
 * plus counts of faulty and updateable plugins and application update information. loadPlugins
 * first counts faulty and updateable plugins, but only when the store is not public. If no version
 * was requested on a public store, it picks the newest available minor version. It then fetches
 * the filtered plugins, assigns each to one or more category keys, and sorts each category's list
 * by display name. All state is local to the call; invoke only casts the parameter and delegates.
 */
package com.inet.store.client.ui.handler;

import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.website.data.WebsiteDownloadResponseData;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.utils.Version;
import com.inet.store.client.internal.ArtifactKey;
import com.inet.store.client.internal.MavenChannel;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.internal.StoreWorker;
import com.inet.store.client.shared.AvailableState;
import com.inet.store.client.shared.PluginMergedDetails;
import com.inet.store.client.ui.data.LoadPluginsRequest;
import com.inet.store.client.ui.data.LoadPluginsResponse;
import com.inet.store.client.ui.data.PluginDescription;
import com.inet.store.client.ui.data.UpdateInformation;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class LoadPluginsMethod
        extends ServiceMethod<LoadPluginsRequest, LoadPluginsResponse> {

    public LoadPluginsMethod() {
        super();
    }

    /**
     * Service method for loading product-plugin information from the repository.
     *
     * @param req The servlet request.
     * @param resp The servlet response.
     * @param requestObject The request data.
     * @return The service response.
     * @throws IOException If there is a problem during request handling.
     */
    public LoadPluginsResponse loadPlugins(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                            LoadPluginsRequest requestObject) throws IOException {

        String categoryFilter = requestObject.getCategoryId();
        String searchTerm = requestObject.getSearchTerm();
        String product = requestObject.getProduct();
        String version = requestObject.getVersion();
        boolean betaVersion = requestObject.isBetaVersions();
        boolean installedOnly = requestObject.isInstalledOnly();
        Map<String, List<PluginDescription>> categories = new HashMap<>();
        // Both counters stay 0 on a public store, because the counting loop below is skipped
        // there.
        int countUpdateable = 0;
        int faulty = 0;
        UpdateInformation updateInformation = null;
        boolean updateAvailable = false;

        // Find the faulty and updateable plugins
        if (!PluginConfigManager.getInstance().isPublicStore()) {
            // Null search, category, product and version mean the counts cover every plugin of the
            // requested channel, whatever filters the request carries.
            Collection<PluginMergedDetails> detailsList = PluginConfigManager.getInstance().getPlugins(null, null, betaVersion, null, null);
            for (PluginMergedDetails details : detailsList) {
                // A plugin with an error counts only as faulty; the continue keeps it out of
                // countUpdateable even when its state is Updateable.
                if (!StringFunctions.isEmpty(details.getError())) {
                    faulty++;
                    continue;
                }
                if (details.getAvailableState() == AvailableState.Updateable) {
                    countUpdateable++;
                }
            }
        }

        // Load all plugins for the given filters
        if (StringFunctions.isEmpty(version) && PluginConfigManager.getInstance().isPublicStore()) {
            // In the case no version is given, the newest available minor version is requested
            Set<ArtifactKey> sortedVersions = PluginConfigManager.getInstance().getAvailableMinorVersions();
            // With no minor versions known, the version stays empty and the beta flag from the
            // request is used unchanged.
            if (!sortedVersions.isEmpty()) {
                // Select the newest minor version
                ArtifactKey newestVersion = sortedVersions.stream().max((v1, v2) -> v1.getVersionValue().compareTo(v2.getVersionValue())).get();
                betaVersion = newestVersion.getChannel().equals(MavenChannel.Beta);

                Version versionValue = newestVersion.getVersionValue();
                // Only major and minor are kept, so major 23 and minor 10 give "23.10" and any
                // further parts are dropped.
                version = versionValue.getMajor() + "." + versionValue.getMinor();
            }
        }
        Collection<PluginMergedDetails> detailsList = PluginConfigManager.getInstance().getPlugins(searchTerm, categoryFilter, betaVersion, product, version);
        for (PluginMergedDetails details : detailsList) {

            // Do not add plugins that are not installed in case of installedOnly
            if (installedOnly && details.getAvailableState() == AvailableState.Installable) {
                continue;
            }

            List<String> categoryNames = details.getCategories();

            // Remove not matching category filter
            categoryNames = new ArrayList<String>(categoryNames);
            // The filter match ignores case; with a null filter every category is kept.
            categoryNames.removeIf(categoryName -> categoryFilter != null && !categoryName.equalsIgnoreCase(categoryFilter));

            // Put installed plugins in special categories
            if (installedOnly) {
                // In installed-only mode the plugin's real categories are discarded and replaced
                // by status keys. The checks run in order, so a pending plugin goes only to
                // "inprogress" even if it has an error. Only a faulty and updateable plugin lands
                // in two keys: "faulty" and "updateavailable".
                categoryNames = new ArrayList<>();
                if (StoreWorker.getInstance().isPending(details.getId())) {
                    categoryNames.add("inprogress");
                } else if (!StringFunctions.isEmpty(details.getError())) {
                    categoryNames.add("faulty");
                    if (details.getAvailableState() == AvailableState.Updateable) {
                        categoryNames.add("updateavailable");
                    }
                } else if (details.getAvailableState() == AvailableState.Updateable) {
                    categoryNames.add("updateavailable");
                } else if (details.getAvailableState() == AvailableState.Deactivated) {
                    categoryNames.add("deactivated");
                } else {
                    categoryNames.add("uptodate");
                }
            }

            // Put all search-results in an extra category to distinguish from category-view
            if (!StringFunctions.isEmpty(searchTerm) && StringFunctions.isEmpty(categoryFilter)) {
                // A search without a category filter overrides every earlier assignment, including
                // the installed-only status keys, so all hits share one "searchresult" key.
                categoryNames = new ArrayList<>();
                categoryNames.add("searchresult");
            }

            // A plugin whose category list ended up empty, for example because no category matched
            // the filter, is added to no group and so does not appear in the response.
            for (String cat : categoryNames) {
                List<PluginDescription> list = categories.get(cat);
                if (list == null) {
                    list = new ArrayList<PluginDescription>();
                    categories.put(cat, list);
                }

                // Each category gets its own PluginDescription instance for the same plugin.
                list.add(PluginDescription.from(details));
            }
        }

        // sort categories
        categories.entrySet().forEach(entry -> {
            // sort plugins
            List<PluginDescription> plugins = entry.getValue();
            // Only the lists inside each category are sorted, comparing display names without
            // regard to case; the HashMap itself keeps no key order.
            plugins.sort(new Comparator<PluginDescription>() {

                @Override
                public int compare(PluginDescription o1, PluginDescription o2) {
                    return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
                }
            });
        });

        PluginConfigManager manager = PluginConfigManager.getInstance();

        // build update information
        ApplicationDescription appDescription = ApplicationDescription.get();
        Version appVersion = appDescription.getVersion();
        if (installedOnly) {
            // Only installed-only requests get the full UpdateInformation, with the last query
            // times and the last server error; other requests get just the updateAvailable flag.
            long lastQueryTime = manager.getLastStoreQueryTime();
            long lastSuccessfulQueryTime = manager.getLastSuccessfulStoreQueryTime();
            String lastServerError = manager.getServerError();
            updateInformation = new UpdateInformation(appDescription.getApplicationName(), appVersion.toString(), lastQueryTime,
                    lastSuccessfulQueryTime, lastServerError);
            WebsiteDownloadResponseData crawlerVersion = manager.getWebsiteDownload();
            // An update is reported only when the website download exists and its version is
            // strictly higher than the running application's version. An equal version, or no
            // download data, leaves updateAvailable false.
            if (crawlerVersion != null && new Version(crawlerVersion.getVersion()).isHigherThan(appVersion)) {
                updateInformation.setAvailableUpdateVersion(crawlerVersion.getVersion());
                // The release date is formatted in long style for the locale of the current
                // request thread.
                DateFormat formatLong = DateFormat.getDateInstance(DateFormat.LONG, ClientLocale.getThreadLocale());
                updateInformation.setAvailableUpdateReleaseDate(formatLong.format(crawlerVersion.getLastUpdateDate()));
                updateInformation.setDownloadLinks(crawlerVersion.getDownloadLinks());
                updateAvailable = true;
            }
        } else {
            WebsiteDownloadResponseData crawlerVersion = manager.getWebsiteDownload();
            if (crawlerVersion != null && new Version(crawlerVersion.getVersion()).isHigherThan(appVersion)) {
                updateAvailable = true;
            }
        }

        // updateInformation is null unless installedOnly was set.
        return new LoadPluginsResponse(requestObject.getRequestNumber(), categories, countUpdateable, faulty,
                updateAvailable, updateInformation);

    }

    @Override
    public String getMethodName() {
        return "store.loadplugins";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Object invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Object param) throws IOException {
        // A parameter of another type makes the cast throw ClassCastException before any loading
        // starts.
        return loadPlugins(req, resp, (LoadPluginsRequest)param);
    }
}
