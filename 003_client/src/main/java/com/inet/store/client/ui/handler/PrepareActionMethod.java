/*
 * Works out what a requested plugin action would also do to other plugins, and returns a
 * confirmation message with the affected plugins grouped by action and sorted by display name.
 * Deactivating or uninstalling follows dependents: every active plugin that depends on a chosen
 * plugin, directly or through others, is listed for deactivation. Activating or installing follows
 * dependencies: each one that is deactivated or not installed is listed for activation or
 * installation, and an unknown dependency aborts the request. Both collectors recurse and merge
 * each round into one map owned by prepareAction, until a round finds nothing new. The action is
 * refused on a public store.
 */
package com.inet.store.client.ui.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.utils.Version;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.internal.ArtifactKey;
import com.inet.store.client.internal.MavenChannel;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.shared.AvailableState;
import com.inet.store.client.shared.PluginMergedDetails;
import com.inet.store.client.ui.data.PluginDescription;
import com.inet.store.client.ui.data.PrepareActionRequest;
import com.inet.store.client.ui.data.PrepareActionResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The AngularForm service_method "store.prepareaction". Collects information about a
 * pending action, like resolving affected plugins by dependencies.
 */
public class PrepareActionMethod extends ServiceMethod<PrepareActionRequest, PrepareActionResponse>
{

    public PrepareActionResponse prepareAction( HttpServletRequest request, HttpServletResponse response, PrepareActionRequest data )
            throws IOException
    {
        if( PluginConfigManager.getInstance().isPublicStore() )
        {
            // The exception is raised before any request data is read.
            throw new ClientMessageException( PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.error.notallowed" ) );
        }
        String actionKey = data.getActionKey();
        List<String> pids = data.getPids();
        String confirmationMessage = null;
        boolean betaChannel = data.isBetaVersions();
        String minorVersion = data.getVersion();
        String product = data.getProduct();
        if( StringFunctions.isEmpty( minorVersion ) && PluginConfigManager.getInstance().isPublicStore() )
        {
            Set<ArtifactKey> minorVersions = PluginConfigManager.getInstance().getAvailableMinorVersions();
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
        Map<String, List<PluginDescription>> plugins = null;
        Map<String, Set<PluginMergedDetails>> affectedPlugins = new HashMap<>();
        // An action key that matches no case leaves both the message and the plugin map null.
        switch( actionKey )
        {
            case "deactivate":
                collectDeactivations( pids, affectedPlugins, betaChannel, product, minorVersion );
                // Deactivate and uninstall always produce a message: the long one when other
                // plugins are affected, the short one otherwise.
                if( !affectedPlugins.isEmpty() )
                {
                    confirmationMessage = PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.prepare.deactivate.confirmation.long" );
                }
                else
                {
                    confirmationMessage = PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.prepare.deactivate.confirmation.short" );
                }
                break;
            case "activate":
                // Activate and install set a message only when other plugins are affected;
                // otherwise the message stays null.
                collectActivations( pids, affectedPlugins, betaChannel, minorVersion );
                if( !affectedPlugins.isEmpty() )
                {
                    confirmationMessage = PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.prepare.activate.confirmation.long" );
                }
                break;
            case "install":
                collectActivations( pids, affectedPlugins, betaChannel, minorVersion );
                if( !affectedPlugins.isEmpty() )
                {
                    confirmationMessage = PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.prepare.install.confirmation.long" );
                }
                break;
            case "uninstall":
                collectDeactivations( pids, affectedPlugins, betaChannel, product, minorVersion );
                if( !affectedPlugins.isEmpty() )
                {
                    confirmationMessage = PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.prepare.uninstall.confirmation.long" );
                }
                else
                {
                    confirmationMessage = PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.prepare.uninstall.confirmation.short" );
                }
                break;
            case "uninstallupdates":
                // This action gets no dependency resolution, so the plugin map stays null.
                confirmationMessage = PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.prepare.uninstallupdates.confirmation.short" );
        }

        // The map is built only when something is affected, so an empty result is sent as null
        // rather than as an empty map.
        if( !affectedPlugins.isEmpty() )
        {
            plugins = new HashMap<>();
            for( Entry<String, Set<PluginMergedDetails>> action : affectedPlugins.entrySet() )
            {
                List<PluginDescription> actionList = plugins.get( action.getKey() );
                if( actionList == null )
                {
                    actionList = new ArrayList<>();
                    plugins.put( action.getKey(), actionList );
                }
                // Each set becomes a list sorted by display name ignoring case, because the sets
                // themselves have no order.
                actionList.addAll( action.getValue()//
                                         .stream()//
                                         .map( p -> PluginDescription.from( p ) )//
                                         .sorted( ( p1, p2 ) -> {
                                             return p1.getDisplayName().compareToIgnoreCase( p2.getDisplayName() );
                                         } )//
                                         .collect( Collectors.toList() ) );
            }
        }
        return new PrepareActionResponse( confirmationMessage, plugins );
    }

    /**
     * Adds under "deactivate" every plugin that depends on one of the given ids, directly or
     * transitively, if it is not already listed and is neither Deactivated nor Installable.
     * Example: A is chosen, B depends on A, and C depends on B. Round one finds B. Round two, with
     * A and B listed, finds C, and B is excluded because it is listed. Round three finds nothing
     * and ends with B and C. Each round adds only unlisted plugins, so the recursion stops once no
     * new plugin is found.
     */
    private void collectDeactivations( List<String> plugins, Map<String, Set<PluginMergedDetails>> affectedPluginsMap,
                                       boolean betaVersion, String product, String minorVersion )
    {
        // Loaded again in each recursive round, with the same channel, product and version.
        Collection<PluginMergedDetails> applicationPlugins =
            PluginConfigManager.getInstance().getPlugins( null, null, betaVersion, product, minorVersion );
        Map<String, Set<PluginMergedDetails>> affectedPlugins = new HashMap<>();
        for( PluginMergedDetails applicationPlugin : applicationPlugins )
        {
            Collection<String> dependencies = applicationPlugin.getDependencies();
            // A plugin that depends on several of the given ids is added once per match; it is the
            // same object each time, so the set holds it once.
            for( String plugin : plugins )
            {
                if( dependencies.contains( plugin ) && !plugins.contains( applicationPlugin.getId() ) && applicationPlugin.getAvailableState() != AvailableState.Deactivated && applicationPlugin.getAvailableState() != AvailableState.Installable )
                {
                    Set<PluginMergedDetails> actionList = affectedPlugins.get( "deactivate" );
                    if( actionList == null )
                    {
                        actionList = new HashSet<>();
                        affectedPlugins.put( "deactivate", actionList );
                    }
                    actionList.add( applicationPlugin );
                }
            }
        }

        // Each round's findings are merged into the caller's map. The found ids are appended to a
        // copy of the list, so the caller's list is not changed.
        if( !affectedPlugins.isEmpty() )
        {
            ArrayList<String> updatedPlugins = new ArrayList<>( plugins );
            for( Entry<String, Set<PluginMergedDetails>> action : affectedPlugins.entrySet() )
            {
                Set<PluginMergedDetails> actionList = affectedPluginsMap.get( action.getKey() );
                if( actionList == null )
                {
                    actionList = new HashSet<>();
                    affectedPluginsMap.put( action.getKey(), actionList );
                }
                actionList.addAll( action.getValue() );
                action.getValue().forEach( plugin -> updatedPlugins.add( plugin.getId() ) );
            }
            collectDeactivations( updatedPlugins, affectedPluginsMap, betaVersion, product, minorVersion );
        }
    }

    /**
     * Adds under "activate" or "install" each dependency of the given plugins that is Deactivated
     * or Installable and not already listed, then recurses on the longer list. Given ids the store
     * does not know add no dependencies. Example: installing A, which needs B (Installable), where
     * B needs C (Deactivated). Round one adds B to "install", round two adds C to "activate", and
     * round three finds nothing new and stops. Dependencies in any other state are neither added
     * nor followed further.
     */
    private void collectActivations( List<String> plugins, Map<String, Set<PluginMergedDetails>> affectedPluginsMap, boolean betaVersion,
                                     String minorVersion )
    {
        // A set, so a dependency shared by several given plugins is checked once per round.
        Set<String> dependencies = new HashSet<>();
        for( String plugin : plugins )
        {
            PluginMergedDetails pluginDetails = PluginConfigManager.getInstance().getPlugin( plugin, betaVersion, minorVersion );
            if( pluginDetails != null )
            {
                dependencies.addAll( pluginDetails.getDependencies() );
            }
        }
        Map<String, Set<PluginMergedDetails>> affectedPlugins = new HashMap<>();
        for( String dependency : dependencies )
        {
            PluginMergedDetails applicationPlugin = PluginConfigManager.getInstance().getPlugin( dependency, betaVersion, minorVersion );
            if( applicationPlugin != null )
            {
                // The two checks exclude each other by state, so a dependency lands in at most one
                // of the two actions.
                if( applicationPlugin.getAvailableState() == AvailableState.Deactivated && !plugins.contains( applicationPlugin.getId() ) )
                {
                    Set<PluginMergedDetails> actionList = affectedPlugins.get( "activate" );
                    if( actionList == null )
                    {
                        actionList = new HashSet<>();
                        affectedPlugins.put( "activate", actionList );
                    }
                    actionList.add( applicationPlugin );
                }
                if( applicationPlugin.getAvailableState() == AvailableState.Installable && !plugins.contains( applicationPlugin.getId() ) )
                {
                    Set<PluginMergedDetails> actionList = affectedPlugins.get( "install" );
                    if( actionList == null )
                    {
                        actionList = new HashSet<>();
                        affectedPlugins.put( "install", actionList );
                    }
                    actionList.add( applicationPlugin );
                }
            }
            else
            {
                // An unknown dependency aborts the whole preparation, even in a later recursive
                // round, and nothing collected so far is returned.
                throw new ClientMessageException( PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.prepare.activate.missingdependency",
                                                                                             dependency ) );
            }
        }

        if( !affectedPlugins.isEmpty() )
        {
            ArrayList<String> updatedPlugins = new ArrayList<>( plugins );
            for( Entry<String, Set<PluginMergedDetails>> action : affectedPlugins.entrySet() )
            {
                Set<PluginMergedDetails> actionList = affectedPluginsMap.get( action.getKey() );
                if( actionList == null )
                {
                    actionList = new HashSet<>();
                    affectedPluginsMap.put( action.getKey(), actionList );
                }
                actionList.addAll( action.getValue() );
                action.getValue().forEach( plugin -> updatedPlugins.add( plugin.getId() ) );
            }
            // Every round reads the dependencies of all listed plugins again, including the
            // original ones. Listed ids are skipped, so only new ones keep the recursion going.
            collectActivations( updatedPlugins, affectedPluginsMap, betaVersion, minorVersion );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "store.prepareaction";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PrepareActionResponse invoke( HttpServletRequest request, HttpServletResponse response, PrepareActionRequest data )
        throws IOException
    {
        return prepareAction( request, response, data );
    }
}
