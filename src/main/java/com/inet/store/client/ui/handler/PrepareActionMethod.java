/*
 * Answers a store dialog before an install, activate, deactivate, uninstall or uninstall-updates
 * action runs, returning a confirmation text and the extra plugins the action would also touch.
 * prepareAction rejects the call on the public store, then picks a message and fills a map from
 * action name to plugin set through addActivations or addDeactivations. Both helpers recurse: each
 * round widens the id list with the plugins found so far and scans again until a round finds
 * nothing new. The result sets are then turned into display-name-sorted PluginDescription lists
 * per action.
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

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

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

import javax.annotation.Nonnull;

/**
 * A server method to collect information that needs to be confirmed in a dialog
 */
public class PrepareActionMethod extends ServiceMethod<PrepareActionRequest, PrepareActionResponse>
{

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
    public Object invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object o )
        throws IOException
    {
        return prepareAction( request, response, (PrepareActionRequest)o );
    }

    /**
     * Collects the plugins that are additionally affected by the requested action and the confirmation message.
     * @param request the request
     * @param response the response
     * @param parameter the requested action
     * @return the confirmation message and the affected plugins grouped by action
     * @throws IOException if an I/O error occurs
     */
    public PrepareActionResponse prepareAction( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                                PrepareActionRequest parameter ) throws IOException
    {
        // this is not allowed if we use the public store instance
        if( PluginConfigManager.getInstance().isPublicStore() )
        {
            throw new ClientMessageException( PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.error.notallowed" ) );
        }
        String actionKey = parameter.getActionKey();
        List<String> pids = parameter.getPids();
        boolean betaVersions = parameter.isBetaVersions();
        String version = parameter.getVersion();
        String product = parameter.getProduct();
        if( StringFunctions.isEmpty( version ) && PluginConfigManager.getInstance().isPublicStore() )
        {
            Set<ArtifactKey> availableMinorVersions = PluginConfigManager.getInstance().getAvailableMinorVersions();
            if( !availableMinorVersions.isEmpty() )
            {
                ArtifactKey artifactKey = availableMinorVersions.stream().max(
                    ( key1, key2 ) -> key1.getVersionValue().compareTo( key2.getVersionValue() ) ).get();
                betaVersions = artifactKey.getChannel().equals( MavenChannel.Beta );
                Version versionValue = artifactKey.getVersionValue();
                version = versionValue.getMajor() + "." + versionValue.getMinor();
            }
        }
        // Both stay null unless a case below sets them, so unknown action keys, and install or
        // activate with no extra plugins, yield a response with a null message and null
        // dependencies.
        String msg = null;
        Map<String, List<PluginDescription>> dependencies = null;
        // Keys are the action names "activate", "install" or "deactivate", each mapping to the
        // additional plugins that would get that action; the helpers fill it in place across their
        // recursive calls.
        Map<String, Set<PluginMergedDetails>> actionPlugins = new HashMap<>();
        // Switching on a String throws NullPointerException if the request carries no action key.
        switch( actionKey )
        {
            case "install":
                // fall through
            case "activate":
                // Collects dependencies of the requested plugins that are still Deactivated or
                // only Installable, together with their own dependencies, transitively.
                addActivations( pids, actionPlugins, betaVersions, version );
                if( !actionPlugins.isEmpty() )
                {
                    // The long confirmation is only used when other plugins are affected, e.g. key
                    // "store.prepare.activate.confirmation.long"; with none, install and activate
                    // need no confirmation text.
                    msg = PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.prepare." + actionKey + ".confirmation.long" );
                }
                break;

            case "deactivate":
                // fall through
            case "uninstall":
                // Collects plugins that depend on the requested ones, directly or through a chain,
                // and would therefore be deactivated too.
                addDeactivations( pids, actionPlugins, betaVersions, product, version );
                if( !actionPlugins.isEmpty() )
                {
                    msg = PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.prepare." + actionKey + ".confirmation.long" );
                }
                else
                {
                    // Deactivate and uninstall always get a message: with no dependents, e.g.
                    // "uninstall" uses "store.prepare.uninstall.confirmation.short".
                    msg = PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.prepare." + actionKey + ".confirmation.short" );
                }
                break;

            case "uninstallupdates":
                // Removing updates is confirmed without a dependency scan, so the dependencies in
                // the response stay null.
                msg = PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.prepare.uninstallupdates.confirmation.short" );
                break;
        }

        if( !actionPlugins.isEmpty() )
        {
            dependencies = new HashMap<>();
            for( Entry<String, Set<PluginMergedDetails>> entry : actionPlugins.entrySet() )
            {
                List<PluginDescription> list = dependencies.get( entry.getKey() );
                if( list == null )
                {
                    list = new ArrayList<>();
                    dependencies.put( entry.getKey(), list );
                }
                // Each action group is sorted on its own by display name ignoring case, so "alpha"
                // comes before "Beta".
                list.addAll( entry.getValue().stream()
                                  .map( d -> PluginDescription.from( d ) )
                                  .sorted( ( p1, p2) -> p1.getDisplayName().compareToIgnoreCase( p2.getDisplayName() ) )
                                  .collect( Collectors.toList() ) );
            }
        }

        return new PrepareActionResponse( msg, dependencies );
    }

    /**
     * Finds plugins that depend on any id in pids and are not themselves in pids, adds them under
     * "deactivate", and recurses with the widened list. Example: deactivating A, where active B
     * depends on A and active C depends on B, finds B in the first round, C with pids [A, B] in
     * the second, and nothing with [A, B, C] in the third, which ends the recursion.
     */
    private void addDeactivations( List<String> pids, Map<String, Set<PluginMergedDetails>> actionPlugins, boolean betaVersions,
                                   String product, String version )
    {
        // The full plugin list is fetched once per recursion round with the same beta, product and
        // version filter as the request.
        Collection<PluginMergedDetails> plugins = PluginConfigManager.getInstance().getPlugins( null, null, betaVersions, product, version );

        Map<String, Set<PluginMergedDetails>> dependentPlugins = new HashMap<>();
        for( PluginMergedDetails data : plugins )
        {
            // Each plugin is matched against every requested id; one that depends on several of
            // them is added again for each match.
            Collection<String> pluginDependencies = data.getDependencies();
            for( String pid : pids )
            {
                if( pluginDependencies.contains( pid ) )
                {
                    // Plugins already in the request, and those whose state is Deactivated or
                    // Installable, are left out because they would not change state.
                    if( !pids.contains( data.getId() ) && data.getAvailableState() != AvailableState.Deactivated
                        && data.getAvailableState() != AvailableState.Installable )
                    {
                        Set<PluginMergedDetails> set = dependentPlugins.get( "deactivate" );
                        if( set == null )
                        {
                            set = new HashSet<>();
                            dependentPlugins.put( "deactivate", set );
                        }
                        set.add( data );
                    }
                }
            }
        }
        // Recursion only happens when this round found a dependent; an empty round ends the chain.
        if( !dependentPlugins.isEmpty() )
        {
            // The copy keeps the caller's list unchanged while the found ids are appended; since
            // found plugins are excluded from later rounds, each round must add ids not yet
            // listed, so the recursion ends.
            List<String> recursionpids = new ArrayList<>( pids );
            for( Entry<String, Set<PluginMergedDetails>> entry : dependentPlugins.entrySet() )
            {
                Set<PluginMergedDetails> set = actionPlugins.get( entry.getKey() );
                if( set == null )
                {
                    set = new HashSet<>();
                    actionPlugins.put( entry.getKey(), set );
                }
                set.addAll( entry.getValue() );
                entry.getValue().forEach( p -> recursionpids.add( p.getId() ) );  // add dependendend plugins in overall list of plugin that are probably effected in recursion call
            }
            addDeactivations( recursionpids, actionPlugins, betaVersions, product, version );
        }
    }

    /**
     * Resolves every dependency of the requested plugins; a dependency whose state is Deactivated
     * goes under "activate", one whose state is Installable goes under "install", and the search
     * recurses with those ids added so their own dependencies are checked too. Example: activating
     * X, which needs a deactivated Y and an installable Z, gives {activate: [Y], install: [Z]} and
     * a second round with [X, Y, Z].
     */
    private void addActivations( List<String> pids, Map<String, Set<PluginMergedDetails>> actionPlugins, boolean betaVersions, String version )
    {
        // A set, so a dependency shared by several requested plugins is looked up only once per
        // round.
        Set<String> dependentPlugins = new HashSet<>();
        for( String pid : pids )
        {
            // Requested ids that cannot be resolved for this beta flag and version are skipped
            // silently, unlike unresolved dependencies below.
            PluginMergedDetails plugin = PluginConfigManager.getInstance().getPlugin( pid, betaVersions, version );
            if( plugin != null )
            {
                dependentPlugins.addAll( plugin.getDependencies() );
            }
        }

        Map<String, Set<PluginMergedDetails>> dependendInfos = new HashMap<>();
        for( String dependencyId : dependentPlugins )
        {
            PluginMergedDetails plugin = PluginConfigManager.getInstance().getPlugin( dependencyId, betaVersions, version );
            if( plugin != null )
            {
                // Dependencies already in the request are skipped, which also keeps found plugins
                // from being added again in later rounds.
                if( plugin.getAvailableState() == AvailableState.Deactivated && !pids.contains( plugin.getId() ) )
                {
                    Set<PluginMergedDetails> set = dependendInfos.get( "activate" );
                    if( set == null )
                    {
                        set = new HashSet<>();
                        dependendInfos.put( "activate", set );
                    }
                    set.add( plugin );
                }
                if( plugin.getAvailableState() == AvailableState.Installable && !pids.contains( plugin.getId() ) )
                {
                    Set<PluginMergedDetails> set = dependendInfos.get( "install" );
                    if( set == null )
                    {
                        set = new HashSet<>();
                        dependendInfos.put( "install", set );
                    }
                    set.add( plugin );
                }

            }
            else
            {
                // A dependency that cannot be resolved for the chosen version aborts the whole
                // preparation with a message naming the missing id.
                throw new ClientMessageException(
                    PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.prepare.activate.missingdependency", dependencyId ) );
            }
        }
        if( !dependendInfos.isEmpty() )
        {
            // Copied so the caller's list is not altered; the recursion stops once a round finds
            // no plugin outside the widened list.
            List<String> recursionpids = new ArrayList<>( pids );
            for( Entry<String, Set<PluginMergedDetails>> entry : dependendInfos.entrySet() )
            {
                Set<PluginMergedDetails> set = actionPlugins.get( entry.getKey() );
                if( set == null )
                {
                    set = new HashSet<>();
                    actionPlugins.put( entry.getKey(), set );
                }
                set.addAll( entry.getValue() );
                entry.getValue().forEach( p -> recursionpids.add( p.getId() ) ); // add activated or installed plugins in overall list of plugin that are probably effected in recursion call
            }
            addActivations( recursionpids, actionPlugins, betaVersions, version );
        }
    }
}
