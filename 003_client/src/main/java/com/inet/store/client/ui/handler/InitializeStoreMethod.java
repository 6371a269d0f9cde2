/*
 * Serves "store.initialize", which builds the initial state of the store page: sorted categories,
 * a teaser plugin, the beta flag, the update interval, the product and version list on a public
 * store, update error and restart flags, the core plugin id and the application's major.minor
 * version. On a private store the beta flag and interval come from configuration; on a public
 * store they come from the request and the release list loaded by loadAvailableProducts. Plugins
 * are sorted, and one of the first 15 is picked as the teaser by a random generator seeded with
 * the current five minute window.
 */
package com.inet.store.client.ui.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Information about all plugins. That informations will be displayed in a list.
 */
@SuppressFBWarnings( value = "PREDICTABLE_RANDOM", justification = "not for security" )
public class InitializeStoreMethod extends ServiceMethod<InitializeStoreRequest, InitializeStoreResponse>
{

    /**
     * One generator shared by all calls and reseeded each time, so for a given seed it always
     * yields the same sequence.
     */
    private static final Random random = new Random();

    /**
     * @inheritDoc
     */
    @Override
    public InitializeStoreResponse invoke( HttpServletRequest request, HttpServletResponse response,
                                           InitializeStoreRequest data)
        throws IOException
    {
        boolean isPublicStore = PluginConfigManager.getInstance().isPublicStore();
        boolean isBetaVersion = data.includeBetaVersions();
        String filteredProduct = data.getProduct();
        String filteredVersion = data.getVersion();
        // Seven is only kept on a public store; otherwise the configured value replaces it.
        int updateInterval = 7;
        List<ProductWithVersions> releases = null;

        if( !isPublicStore )
        {
            isBetaVersion = PluginConfigManager.STORE_BETAVERSION.get();
            updateInterval = PluginConfigManager.STORE_UPDATEINTERVAL.get();
        }
        else
        {
            releases = loadAvailableProducts();
        }
        // filter to newest version if not already provided and the newest versions are beta
        if( StringFunctions.isEmpty( data.getProduct() ) && StringFunctions.isEmpty( data.getVersion() ) && releases != null
            && !releases.isEmpty() )
        {
            // The first entry of releases is the combined list loadAvailableProducts puts at index
            // 0, newest version first, and only beta entries have a non-empty display name.
            // Example: if the newest entry is 3.2 labeled " (Beta)", beta versions are switched
            // on.
            List<LocalizedKey> versions = releases.get( 0 ).getVersions();
            if( versions != null && !versions.isEmpty() && !StringFunctions.isEmpty( versions.get( 0 ).getDisplayName() ) )
            {
                isBetaVersion = true;
            }
        }
        List<LocalizedKey> categories =
            PluginConfigManager.getInstance().getCategories( isBetaVersion, filteredProduct, filteredVersion );
        // Categories are ordered by display name ignoring case.
        categories.sort( Comparator.comparing( LocalizedKey::getDisplayName, String.CASE_INSENSITIVE_ORDER ) );

        String teaserID = null;
        boolean isPluginTeaser = false;
        PluginDescription pluginDetails = null;
        List<PluginMergedDetails> topPlugins = null;
        // Copied into a new ArrayList so it can be sorted in place.
        List<PluginMergedDetails> plugins = new ArrayList<>(
            PluginConfigManager.getInstance().getPlugins( null, null, isBetaVersion, filteredProduct, filteredVersion ) );
        if( !plugins.isEmpty() )
        {
            // sort and filter
            plugins.sort( ( p1, p2 ) -> {

                // Plugins with a teaser come before those without.
                if( p1.getTeaser() != null )
                {
                    if( p2.getTeaser() == null )
                    {
                        return -1;
                    }
                }
                else if( p2.getTeaser() != null )
                {
                    return 1;
                }

                // Next, deactivatable plugins come before non-deactivatable ones.
                if( !p1.isDeactivatable() )
                {
                    if( p2.isDeactivatable() )
                    {
                        return 1;
                    }
                }
                else if( !p2.isDeactivatable() )
                {
                    return -1;
                }

                // Next, plugins that can be installed or updated come before all others.
                boolean updateable1 =
                    p1.getAvailableState() == AvailableState.Installable
                        || p1.getAvailableState() == AvailableState.Updateable;
                boolean updateable2 =
                    p2.getAvailableState() == AvailableState.Installable
                        || p2.getAvailableState() == AvailableState.Updateable;
                if( updateable1 )
                {
                    if( !updateable2 )
                    {
                        return -1;
                    }
                }
                else if( updateable2 )
                {
                    return 1;
                }

                // highest version on top
                return new Version( p2.getVersion() ).compareTo( new Version( p1.getVersion() ) );
            } );

            // The teaser is chosen only among these first 15.
            topPlugins = plugins.stream().limit( 15 ).collect( Collectors.toList() );
        }
        if( topPlugins != null && !topPlugins.isEmpty() )
        {

            // the teaser changes every 5 minutes
            long seed = System.currentTimeMillis() / (5 * 60 * 1000);
            // The seed is the count of whole five minute periods. Example: 900,000 ms and
            // 1,100,000 ms both give seed 3 and pick the same index for the same list; at
            // 1,200,000 ms the seed becomes 4.
            random.setSeed( seed );

            // nextInt gives an index from 0 up to size minus one, so any of the top plugins can be
            // chosen.
            PluginMergedDetails teaser = topPlugins.get( random.nextInt( topPlugins.size() ) );
            isPluginTeaser = teaser.getTeaser() != null;
            teaserID = teaser.getId();
            // Full details are only built for a normal plugin; a teaser entry sends just its id
            // and flag.
            if( !isPluginTeaser )
            {
                pluginDetails = PluginDescription.from( teaser );
            }

        }

        boolean isRestartRunning = ProcessStarter.isProcessStarterRunning();
        boolean hasUpdateError = PluginConfigManager.getInstance().getServerError() != null;
        String licensePlugin = ServerPluginManager.getInstance().getCorePluginId();

        final Version applicationVersion =
            ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getVersion();
        // Major and minor only. Example: application version 5.3.1 gives "5.3".
        String mainVersion = applicationVersion.getMajor() + "." + applicationVersion.getMinor();

        return new InitializeStoreResponse( isPublicStore, categories, teaserID, isPluginTeaser, pluginDetails,
                                            isBetaVersion, updateInterval, releases, hasUpdateError, isRestartRunning,
                                            licensePlugin, mainVersion );
    }

    /**
     * Groups the available minor versions by product id into one entry per product, and puts a
     * combined entry with null id and name at index 0 that lists each distinct version and label
     * across all products. An empty set yields only that combined entry, with an empty version
     * list.
     */
    @Nonnull
    private static List<ProductWithVersions> loadAvailableProducts() throws IOException
    {
        Set<ArtifactKey> versions = PluginConfigManager.getInstance().getAvailableMinorVersions();
        Map<String, List<ArtifactKey>> productsMap = versions.stream().collect( Collectors.groupingBy( ArtifactKey::getId ) );
        List<ProductWithVersions> products = new ArrayList<>();
        HashMap<String, LocalizedKey> allVersions = new HashMap<>();

        for( Map.Entry<String, List<ArtifactKey>> versionEntry : productsMap.entrySet() )
        {
            String product = versionEntry.getKey();
            List<ArtifactKey> productVersions = versionEntry.getValue();
            // Within a product, versions are sorted descending, with ties broken by channel in its
            // natural order.
            productVersions.sort( Comparator.comparing( ArtifactKey::getVersionValue ).reversed().thenComparing( ArtifactKey::getChannel ) );
            List<LocalizedKey> productLocalizedVersions = productVersions.stream().map(
                v -> new LocalizedKey(
                                       v.getVersion(),
                                       v.getChannel() == MavenChannel.Beta ? " (Beta)" : "" ) ).collect( Collectors.toList() );

            products.add( new ProductWithVersions( product, PluginConfigManager.getAppName( product ), productLocalizedVersions ) );

            for( LocalizedKey localVersion : productLocalizedVersions )
            {
                // Keying by version plus label merges the same version from several products into
                // one entry, while a release and a beta of one version stay separate, e.g. "3.2 -
                // " and "3.2 -  (Beta)".
                allVersions.put( localVersion.getKey() + " - " + localVersion.getDisplayName(), localVersion );
            }
        }

        // sort versions by key descending. If versions are equal sort by display name ascending
        ArrayList<LocalizedKey> versionList = new ArrayList<>( allVersions.values() );
        versionList.sort( ( o1, o2 ) ->
        {
            int versionSort = new Version( o2.getKey() ).compareTo( new Version( o1.getKey() ) );
            if( versionSort == 0 )
            {
                // For equal versions, the empty label sorts before " (Beta)", so the release entry
                // comes first.
                return o1.getDisplayName().compareTo( o2.getDisplayName() );
            }
            return versionSort;
        } );
        // Index 0 must hold the combined list, because invoke reads releases.get(0) to detect a
        // newest beta.
        products.add( 0, new ProductWithVersions( null, null, versionList ) );

        return products;
    }

    /**
     * @inheritDoc
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
    * @inheritDoc
    */
    @Override
    public String getMethodName()
    {
        return "store.initialize";
    }

}
