/*
 * Answers a store page request with the plugins that match its search term, category, product,
 * channel and version, grouped under category keys and sorted by display name. Outside the public
 * store it first counts faulty and updateable plugins over all plugins of the channel. On the
 * public store a missing version is replaced by the newest available minor version. In
 * installed-only mode, plugins that are only installable are left out, the groups become
 * install-state buckets, and the response also carries application update details. Each response
 * also reports whether an application download newer than the running version exists.
 */
package com.inet.store.client.ui.handler;

import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.website.data.WebsiteDownloadResponseData;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.utils.Version;
import com.inet.store.client.internal.ArtifactKey;
import com.inet.store.client.internal.MavenChannel;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.internal.TaskQueue;
import com.inet.store.client.shared.AvailableState;
import com.inet.store.client.shared.PluginMergedDetails;
import com.inet.store.client.ui.data.LoadPluginsRequest;
import com.inet.store.client.ui.data.LoadPluginsResponse;
import com.inet.store.client.ui.data.PluginDescription;
import com.inet.store.client.ui.data.UpdateInformation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The AngularForm service_method "store.loadplugins". Returns all found plugins grouped
 * by a category.
 */
public class LoadPluginsMethod extends ServiceMethod<LoadPluginsRequest, LoadPluginsResponse>
{

    public LoadPluginsResponse loadPlugins( HttpServletRequest request, HttpServletResponse response,
                                            LoadPluginsRequest data )
        throws IOException
    {
        String category = data.getCategoryId();
        String searchTerm = data.getSearchTerm();
        String product = data.getProduct();
        String minorVersion = data.getVersion();
        boolean betaChannel = data.isBetaVersions();
        boolean installedOnly = data.isInstalledOnly();
        Map<String, List<PluginDescription>> groupedPlugins = new HashMap<>();
        int installedPluginsUpdateable = 0;
        int installedFaulty = 0;
        if( !PluginConfigManager.getInstance().isPublicStore() )
        {
            // Counts over every plugin of the channel with no search, category, product or version
            // filter, so the counts do not depend on the filters of the current view.
            Collection<PluginMergedDetails> allPlugins = PluginConfigManager.getInstance().getPlugins( null, null, betaChannel, null, null );
            for( PluginMergedDetails plugin : allPlugins )
            {
                // Faulty is checked first, so a plugin that is both faulty and updateable counts
                // only as faulty.
                if( !StringFunctions.isEmpty( plugin.getError() ) )
                {
                    installedFaulty++;
                }
                else if( plugin.getAvailableState() == AvailableState.Updateable )
                {
                    installedPluginsUpdateable++;
                }
            }
        }
        // set most recent valid minor version
        if( StringFunctions.isEmpty( minorVersion ) && PluginConfigManager.getInstance().isPublicStore() )
        {
            Set<ArtifactKey> minorVersions = PluginConfigManager.getInstance().getAvailableMinorVersions();
            // Same default as in the image handlers: a newest key with major 22 and minor 4 on the
            // beta channel makes the query beta=true, version "22.4". An empty set leaves both
            // values as requested, and the guard keeps get() from failing.
            if( !minorVersions.isEmpty() )
            {
                ArtifactKey newestVersion = minorVersions.stream()//
                                                         .max( ( v1, v2 ) -> v1.getVersionValue().compareTo( v2.getVersionValue() ) )//
                                                         .get();
                betaChannel = newestVersion.getChannel().equals( MavenChannel.Beta );
                Version versionValue = newestVersion.getVersionValue();
                minorVersion = versionValue.getMajor() + "." + versionValue.getMinor();
            }
        }

        Collection<PluginMergedDetails> detailsList =
            PluginConfigManager.getInstance().getPlugins( searchTerm, category, betaChannel, product, minorVersion );
        for( PluginMergedDetails plugin : detailsList )
        {
            // In installed-only mode, plugins whose state is Installable are skipped; otherwise
            // every plugin passes.
            if( !installedOnly || plugin.getAvailableState() != AvailableState.Installable )
            {
                List<String> pluginCategories = plugin.getCategories();
                // A copy, so the removeIf below does not touch the list returned by getCategories.
                ArrayList<String> categories = new ArrayList<>( pluginCategories );
                // With no category every name is kept. With one, only names equal to it ignoring
                // case remain, in the plugin's own spelling: ["Tools", "Export"] requested as
                // "export" becomes ["Export"]. If none match, the list is empty and the plugin
                // lands in no group.
                categories.removeIf( c -> { //
                    return category != null && !c.equalsIgnoreCase( category );
                } );

                if( installedOnly )
                {
                    categories = new ArrayList<>();
                    if( TaskQueue.getInstance().hasTaskWithKey( plugin.getId() ) )
                    {
                        categories.add( "inprogress" );
                    }
                    else if( !StringFunctions.isEmpty( plugin.getError() ) )
                    {
                        categories.add( "faulty" );
                        // A faulty plugin that is also updateable goes into both "faulty" and
                        // "updateavailable".
                        if( plugin.getAvailableState() == AvailableState.Updateable )
                        {
                            categories.add( "updateavailable" );
                        }
                    }
                    else if( plugin.getAvailableState() == AvailableState.Updateable )
                    {
                        categories.add( "updateavailable" );
                    }
                    else if( plugin.getAvailableState() == AvailableState.Deactivated )
                    {
                        categories.add( "deactivated" );
                    }
                    else
                    {
                        categories.add( "uptodate" );
                    }
                }

                // A search without a category puts every remaining plugin into the single
                // "searchresult" group. This overrides both the categories and the install-state
                // buckets.
                if( !StringFunctions.isEmpty( searchTerm ) && StringFunctions.isEmpty( category ) )
                {
                    categories = new ArrayList<>();
                    categories.add( "searchresult" );
                }

                // A plugin kept under several keys gets a separate PluginDescription in each
                // group.
                for( String c : categories )
                {
                    List<PluginDescription> categoryPlugins = groupedPlugins.get( c );
                    if( categoryPlugins == null )
                    {
                        categoryPlugins = new ArrayList<>();
                        groupedPlugins.put( c, categoryPlugins );
                    }

                    PluginDescription description = PluginDescription.from( plugin );
                    categoryPlugins.add( description );
                }
            }
        }

        // Sorting runs per group, by display name ignoring case, only after all groups are filled.
        groupedPlugins.entrySet()//
                      .forEach( group -> group.getValue()//
                                              .sort( new Comparator<PluginDescription>()
                                              {
                                                  @Override
                                                  public int compare( PluginDescription p1, PluginDescription p2 )
                                                  {
                                                      return p1.getDisplayName().compareToIgnoreCase( p2.getDisplayName() );
                                                  }
                                              } ) );

        PluginConfigManager configManager = PluginConfigManager.getInstance();
        ApplicationDescription applicationDescription = ApplicationDescription.get();
        Version appVersion = applicationDescription.getVersion();
        boolean enableUpdateCheck = false;
        UpdateInformation update = null;
        // Only installed-only requests get an UpdateInformation; other requests send null for it
        // and carry just the flag.
        if( installedOnly )
        {
            long lastStoreQueryTime = configManager.getLastStoreQueryTime();
            long lastSuccessfulStoreQueryTime = configManager.getLastSuccessfulStoreQueryTime();
            String error = configManager.getServerError();
            update = new UpdateInformation( applicationDescription.getApplicationName(), appVersion.toString(), lastStoreQueryTime,
                                            lastSuccessfulStoreQueryTime, error );
            WebsiteDownloadResponseData websiteDownload = configManager.getWebsiteDownload();
            if( websiteDownload != null )
            {
                Version version = new Version( websiteDownload.getVersion() );
                // The download version is compared with the running application's version. A
                // version that is not higher leaves the flag false and the update fields unset.
                if( version.isHigherThan( appVersion ) )
                {
                    update.setAvailableUpdateVersion( websiteDownload.getVersion() );
                    update.setAvailableUpdateReleaseDate( websiteDownload.getLastUpdate() );
                    update.setDownloadLinks( websiteDownload.getDownloadLinks() );
                    enableUpdateCheck = true;
                }
            }
        }
        else
        {
            WebsiteDownloadResponseData websiteDownload = configManager.getWebsiteDownload();
            if( websiteDownload != null )
            {
                Version version = new Version( websiteDownload.getVersion() );
                if( version.isHigherThan( appVersion ) )
                {
                    // Same check as above, but here only the flag is set.
                    enableUpdateCheck = true;
                }
            }
        }
        // The request number is passed back unchanged in the response.
        return new LoadPluginsResponse( data.getRequestNumber(), groupedPlugins, installedPluginsUpdateable, installedFaulty,
                                        enableUpdateCheck, update );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "store.loadplugins";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        // Type 1, like the other handlers here that return a data object.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    public LoadPluginsResponse invoke( HttpServletRequest request, HttpServletResponse response, LoadPluginsRequest data )
        throws IOException
    {
        return loadPlugins( request, response, data );
    }
}
