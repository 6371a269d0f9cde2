/*
 * Answers the store.initialize call with what the store page needs at startup: store mode, sorted
 * categories, up to five teaser plugins, the beta flag, the update interval, product versions,
 * error and install flags, and the running application's id and major.minor version. A private
 * store takes the beta flag and update interval from its configuration. A public store uses a
 * 7-day interval, builds a product and version list, checks the requested product and version
 * against it, and falls back to the newest listed version. Teasers are drawn at random from the 15
 * best-ranked plugins, with a seed that changes every five minutes.
 */
package com.inet.store.client.ui.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.process.ProcessStarter;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.utils.Version;
import com.inet.store.client.internal.ArtifactKey;
import com.inet.store.client.internal.MavenChannel;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.shared.AvailableState;
import com.inet.store.client.shared.PluginMergedDetails;
import com.inet.store.client.ui.data.InitializeStoreRequest;
import com.inet.store.client.ui.data.InitializeStoreResponse;
import com.inet.store.client.ui.data.PluginDescription;
import com.inet.store.client.ui.data.ProductWithVersions;
import com.inet.store.client.ui.data.TeaserDetails;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Initialize the store for the current server version.
 */
@SuppressFBWarnings( value = "PREDICTABLE_RANDOM", justification = "not for security" )
public class InitializeStoreServiceMethod extends ServiceMethod<InitializeStoreRequest, InitializeStoreResponse> {

    /**
     * Versions below this one are dropped from the public product list.
     */
    private static final Version MIN_STORE_VERSION = new Version("21.10.0");
    /**
     * Shared generator that is reseeded before each teaser draw, so the picks depend only on the
     * current five-minute window.
     */
    private static final Random RANDOM = new Random();

    @Override
    public String getMethodName() {
        return "store.initialize";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    public InitializeStoreResponse initialize( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                               InitializeStoreRequest initData )
            throws IOException {
        // Public and private stores take different paths below for the beta flag, interval and
        // product list.
        final boolean publicStore = PluginConfigManager.getInstance().isPublicStore();
        // use the initial parameters of the client or overwrite them with an available version
        boolean betaVersions = initData.includeBetaVersions();
        // product and version may be cleared by the checks below; selectedVersion is the value
        // actually used for the category and plugin queries.
        String product = initData.getProduct(), version = initData.getVersion();
        // the version used for the queries, starts with the requested one
        String selectedVersion = version;
        // "all" means no product filter.
        if( "all".equals( product ) ) {
            product = null;
        }
        // "latest" clears both values, so a public store picks its newest version below and a
        // private store queries with no version.
        if( "latest".equals( initData.getVersion() ) ) {
            version = null;
            selectedVersion = null;
        }

        int interval = 0;
        List<ProductWithVersions> availableProductVersions = null;
        // In a private store the client's beta flag is overridden by configuration and no product
        // list is built, which also skips the validation and default-version steps.
        if (!publicStore) {
            betaVersions = PluginConfigManager.STORE_BETAVERSION.get();
            interval = PluginConfigManager.STORE_UPDATEINTERVAL.get();
        } else {
            interval = 7;
            availableProductVersions = getAvailableProducts();
        }
        // A product that is not listed is cleared to null, and a version is valid only if it
        // appears under the (possibly cleared) product. A null product matches the combined entry
        // with a null id at index 0, so then the version is checked against the versions of all
        // products together.
        if ((!StringFunctions.isEmpty(product) || !StringFunctions.isEmpty(version)) && availableProductVersions != null && !availableProductVersions.isEmpty()) {
            // check that product and version are valid, otherwise discard it
            boolean isProductValid = false;
            for ( ProductWithVersions productWithVersions : availableProductVersions ) {
                if (Objects.equals(productWithVersions.getId(), product)) {
                    isProductValid = true;
                    break;
                }
            }
            if (!isProductValid) {
                product = null;
            }

            boolean isVersionValid = false;
            for ( ProductWithVersions productWithVersions : availableProductVersions ) {
                if (Objects.equals(productWithVersions.getId(), product)) {
                    if (version != null && !version.isEmpty()) {
                        for (LocalizedKey key : productWithVersions.getVersions()) {
                            if (version.equals(key.getKey())) {
                                isVersionValid = true;
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            if (!isVersionValid) {
                version = null;
            }
        }
        // default version
        if (StringFunctions.isEmpty(version) && availableProductVersions != null && !availableProductVersions.isEmpty()) {
            List<LocalizedKey> versions = availableProductVersions.get(0).getVersions();
            if (versions != null && !versions.isEmpty()) {
                selectedVersion = versions.get(0).getKey();
                if (!StringFunctions.isEmpty(versions.get(0).getDisplayName())) {
                    betaVersions = true;
                }
            }
        }

        // Categories are fetched for the final beta flag, product and version, then sorted by
        // display name ignoring case.
        List<LocalizedKey> categories = PluginConfigManager.getInstance().getCategories( betaVersions, product, selectedVersion );
        // make the categories sorted
        categories.sort( Comparator.comparing( LocalizedKey::getDisplayName, String.CASE_INSENSITIVE_ORDER ) );

        // compute teaser plugins
        List<TeaserDetails> teasers = new ArrayList<>();
        List<PluginMergedDetails> teaserCandidates = null;
        // Copied into a new list, so sorting does not touch the list returned by the config
        // manager.
        List<PluginMergedDetails> storePlugins = new ArrayList<>( PluginConfigManager.getInstance().getPlugins( null, null, betaVersions, product, selectedVersion ) );
        if ( !storePlugins.isEmpty() ) {
            // teaser plugins first, then deactivatable, then installable or updateable plugins
            storePlugins.sort( ( detailsA, detailsB ) -> {
                // Order: teaser plugins first, then deactivatable ones, then installable or
                // updateable ones, then higher version first. For example, two non-teaser plugins
                // that are both deactivatable and updateable, at versions 23.4 and 22.10, are
                // ordered 23.4 first.
                if( detailsA.hasTeaser() ) {
                    if( !detailsB.hasTeaser() ) {
                        return -1;
                    }
                } else if( detailsB.hasTeaser() ) {
                    return 1;
                }
                if( !detailsA.isDeactivatable() ) {
                    if( detailsB.isDeactivatable() ) {
                        return 1;
                    }
                } else if( !detailsB.isDeactivatable() ) {
                    return -1;
                }

                boolean hasUpdate1 = detailsA.getAvailableState() == AvailableState.Installable
                                     || detailsA.getAvailableState() == AvailableState.Updateable;
                boolean hasUpdate2 = detailsB.getAvailableState() == AvailableState.Installable
                                     || detailsB.getAvailableState() == AvailableState.Updateable;
                if( hasUpdate1 ) {
                    if( !hasUpdate2 ) {
                        return -1;
                    }
                } else if( hasUpdate2 ) {
                    return 1;
                }
                // higher version first
                return new Version( detailsB.getVersion() ).compareTo( new Version( detailsA.getVersion() ) );
            } );
            // Only the top 15 after sorting can be teasers.
            teaserCandidates = storePlugins.stream().limit( 15 ).collect( Collectors.toList() );
        }

        if ( teaserCandidates != null && !teaserCandidates.isEmpty() ) {
            // change seen plugins in intervals of 5 minutes, so that everyone see the same
            // and keep between reloads the same
            long seed = System.currentTimeMillis() / (1000 * 60 * 5);
            // Dividing milliseconds by 300000 gives a number that stays the same for five minutes,
            // so every request in that window draws the same sequence of picks.
            RANDOM.setSeed(seed);
            Set<String> already = new HashSet<>();
            // At most five teasers, or fewer if there are fewer candidates.
            for (int i = 0, max = Math.min( 5, teaserCandidates.size() ); i < max; i++) {
                PluginMergedDetails merge = teaserCandidates.get( RANDOM.nextInt(teaserCandidates.size()));
                boolean isTeaser = merge.hasTeaser();
                String id = merge.getId();
                // A plugin drawn again is skipped and the slot is retried by stepping i back.
                if (already.contains(id)) {
                    i--;
                    continue;
                }
                PluginDescription pluginDescription = null;
                // Teaser plugins are sent only with their id and flag; other plugins carry a full
                // description.
                if (!isTeaser) {
                    pluginDescription = PluginDescription.from( merge );
                }
                already.add(id);
                teasers.add(new TeaserDetails(id, isTeaser, pluginDescription));
            }
        }
        // Reports whether a process start is running, so the page can show that an installation is
        // in progress.
        final boolean isInstalling = ProcessStarter.isProcessStarterRunning();
        boolean serverError = PluginConfigManager.getInstance().getServerError() != null;
        ApplicationDescription appDescription = ApplicationDescription.get();

        String appId = appDescription.getStoreProductId();
        Version appVersion = appDescription.getVersion();
        // Keeps only major and minor, for example version 23.10.5 gives "23.10".
        String mainVersion = appVersion.getMajor() + "." + appVersion.getMinor();
        return new InitializeStoreResponse(publicStore, categories, teasers, betaVersions, interval, availableProductVersions, serverError, isInstalling, appId, mainVersion );
    }

    /**
     * Builds the public product list: one entry per product with its versions, plus a combined
     * entry with a null id and name at index 0 that holds every distinct version.
     */
    private static @Nonnull List<ProductWithVersions> getAvailableProducts() throws IOException {
        // isHigherThan is strict, so 21.10.0 itself is kept and only lower versions are removed.
        Set<ArtifactKey> availableMinorVersions = PluginConfigManager.getInstance().getAvailableMinorVersions();
        // remove everything below 21.10
        availableMinorVersions.removeIf(a -> MIN_STORE_VERSION.isHigherThan(a.getVersionValue()));

        Map<String, List<ArtifactKey>> keysByProduct = availableMinorVersions.stream().collect( Collectors.groupingBy( ArtifactKey::getId ) );
        final List<ProductWithVersions> availableProductVersions = new ArrayList<>();
        final Map<String, LocalizedKey> allVersionsAvailable = new HashMap<>();
        for ( Map.Entry<String, List<ArtifactKey>> entry : keysByProduct.entrySet() ) {
            String id = entry.getKey();
            List<ArtifactKey> keys = entry.getValue();
            // Newest version first; for the same version the channel order decides. Beta versions
            // get " (Beta)" as display name, and release versions get an empty one.
            keys.sort( Comparator.comparing( ArtifactKey::getVersionValue ).reversed().thenComparing( ArtifactKey::getChannel ) );
            List<LocalizedKey> versions = keys.stream().map( k -> new LocalizedKey( k.getVersion(),
                                                                                   k.getChannel() == MavenChannel.Beta ? " (Beta)" : "" ) ).collect(
                    Collectors.toList() );
            availableProductVersions.add( new ProductWithVersions( id, PluginConfigManager.getAppName( id ), versions ) );
            for ( var key : versions ) {
                // Keyed by version and display name, so a version offered by several products
                // appears once in the combined list, while a beta and a release of the same
                // version stay separate.
                allVersionsAvailable.put( key.getKey() + " - " + key.getDisplayName(), key );
            }
        }
        List<LocalizedKey> list = new ArrayList<>(allVersionsAvailable.values());
        // Combined list newest first; for equal versions the empty display name sorts before "
        // (Beta)", so the release comes before the beta of the same version.
        list.sort( (a , b) -> {
            var aver = new Version(a.getKey());
            var bver = new Version(b.getKey());
            int ver = bver.compareTo(aver);
            if (ver == 0) {
                return a.getDisplayName().compareTo(b.getDisplayName());
            }
            return ver;
        });
        // Placed first, so the default-version step and the null-product check in initialize find
        // the combined list at index 0.
        availableProductVersions.add( 0, new ProductWithVersions( null, null, list ) );
        return availableProductVersions;
    }

    @Override
    public Object invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object data )
            throws IOException {
        // The untyped payload is cast to the request type this method expects.
        return initialize( request, response, (InitializeStoreRequest)data );
    }
}
