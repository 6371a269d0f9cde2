/*
 * Builds a JSON-ready snapshot of one plugin for the store UI from a PluginMergedDetails record,
 * adjusting its state, version labels and beta flag along the way. Required and optional
 * dependencies are resolved through PluginConfigManager with the same beta and version filter. The
 * plugins that depend on this one are found by scanning every known plugin. A single publicStore
 * setting, read once, suppresses the deactivated and installable markers. It also chooses between
 * filling product availability from the plugin's app and flags, or listing the GUI modules loaded
 * by the plugin's class loader.
 */
package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.markdown.MarkDown2Html;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.ModuleManager;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.internal.MavenChannel;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.internal.StoreWorker;
import com.inet.store.client.shared.AvailableState;
import com.inet.store.client.shared.InstallSource;
import com.inet.store.client.shared.PluginMergedDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Description of a plugin.
 */
@JsonData
public class PluginDetailsDescription
{
    private String id;

    /**
     * Starts as the merged available state but is replaced by InProgress while the store worker
     * has a pending job for this plugin id.
     */
    private AvailableState state;

    private boolean running;

    private boolean updated;

    private String error;

    private String name;

    private String description;

    private long size;

    private String installSource;

    /**
     * Carries a " (Beta)" or " (SideLoad)" suffix depending on the install source, so it is a
     * display label rather than a parseable version.
     */
    private String version;

    private String updatedVersion;

    /**
     * Decided by the updated channel when one exists, otherwise by whether the current install
     * came from the beta source.
     */
    private boolean beta;

    private String betaVersion;

    private List<String> categories;

    private List<DependencyDescription> dependencies;

    private List<DependencyDescription> optionalDependencies;

    private List<DependencyDescription> requiredBy;

    private List<DependencyDescription> extendedBy;

    private int screenshotsCount;

    /**
     * Holds HTML converted from the plugin's markdown changelog, not the raw text; migration is
     * converted the same way.
     */
    private String changelog;

    private String migration;

    /**
     * Filled only when the client talks to the public store and stays null otherwise, while apps
     * is filled only in the opposite case.
     */
    private List<LocalizedKey> availableForProduct;

    private boolean deactivatable;

    private boolean deinstallable;

    private List<LocalizedKey> apps;

    /**
     * Set only in public store mode from the "jar" flag and stays false otherwise.
     */
    private boolean isJar;

    /**
     * True only when the plugin reports more than one change entry.
     */
    private boolean hasMoreChanges;

    /**
     * Creates a new PluginDetailsDescription for a given {@link PluginMergedDetails}.
     * @param plugin The Plugin.
     * @param betaVersions flag if beta version has to be included.
     * @param version the target product version
     * @return The PluginDetailsDescription.
     */
    public static PluginDetailsDescription from( PluginMergedDetails plugin, boolean betaVersions, String version )
    {
        PluginDetailsDescription description = new PluginDetailsDescription();

        description.id = plugin.getId();
        description.state = plugin.getAvailableState();
        // The pending check runs after the state copy so that an in-progress job always wins over
        // the stored state.
        if( StoreWorker.getInstance().isPending( plugin.getId() ) )
        {
            description.state = AvailableState.InProgress;
        }
        description.running = plugin.isRunning();
        description.updated = plugin.isUpdated();
        description.error = plugin.getError();
        description.name = plugin.getName();
        description.description = plugin.getDescription();
        description.size = plugin.getArtifactSize();
        description.installSource = plugin.getInstallSource().name();
        description.version = plugin.getVersion();
        // Install source is a single enum value, so at most one suffix is appended; for example,
        // version "1.2" installed from Beta becomes "1.2 (Beta)".
        if( plugin.getInstallSource() == InstallSource.Beta )
        {
            description.version += " (Beta)";
        }
        if( plugin.getInstallSource() == InstallSource.SideLoad )
        {
            description.version += " (SideLoad)";
        }
        // A known update channel takes precedence over the install source, so a beta plugin
        // updated from a non-beta channel is no longer marked beta.
        if( plugin.getUpdatedChannel() != null )
        {
            description.beta = MavenChannel.Beta == plugin.getUpdatedChannel();
        }
        else
        {
            description.beta = plugin.getInstallSource() == InstallSource.Beta;
        }
        description.updatedVersion = plugin.getUpdatedVersion();
        // The null check matters because string concatenation on a null field would yield "null
        // (Beta)" instead of leaving the field null.
        if( description.beta && description.updatedVersion != null )
        {
            description.updatedVersion += " (Beta)";
        }
        description.betaVersion = plugin.getBetaVersion();

        description.categories = plugin.getCategories();
        description.screenshotsCount = plugin.getScreenshotCount();

        // One converter instance renders both the changelog and the migration notes, so they share
        // the same line break and link settings.
        MarkDown2Html html = new MarkDown2Html().hardbreak( true ).blankTarget( true );
        description.changelog = html.convert( plugin.getChangelog() );
        description.migration = html.convert( plugin.getMigration() );
        description.hasMoreChanges = plugin.getChanges().size() > 1;

        description.deactivatable = plugin.isDeactivatable();
        description.deinstallable = plugin.isDeinstallable();

        // Read once and reused by every dependency list below, so all of them treat the
        // deactivated and installable markers consistently.
        boolean publicStore = PluginConfigManager.getInstance().isPublicStore();

        // Each required id is looked up with the caller's beta and version filter. Ids that
        // resolve get the real name. Ids that do not resolve keep the id as display name and are
        // always marked inactive. The result is sorted case-insensitively by display name, with
        // null names treated as empty.
        description.dependencies = plugin.getDependencies().stream().map( pid ->
        {
            PluginMergedDetails dependencyPlugin = PluginConfigManager.getInstance().getPlugin( pid, betaVersions, version );
            if( dependencyPlugin != null )
            {
                // a dependency that is not running marks it inactive, unless the plugin is still installable
                boolean inactive = plugin.getAvailableState() != AvailableState.Installable && !dependencyPlugin.isRunning();
                boolean deactivated = publicStore ? false : (dependencyPlugin.getAvailableState() == AvailableState.Deactivated);
                return new DependencyDescription( pid, dependencyPlugin.getName(), inactive, deactivated, false );
            }
            // An unknown dependency is offered as installable only outside the public store and
            // only while this plugin itself is installable.
            boolean installable = publicStore ? false : AvailableState.Installable == plugin.getAvailableState();
            return new DependencyDescription( pid, pid, true, false, installable );
        } ).sorted( (a, b) -> Objects.requireNonNullElse( a.getDisplayName(), "" ).compareToIgnoreCase( Objects.requireNonNullElse( b.getDisplayName(), "" ) ) ).collect( Collectors.toList() );

        // Unlike required dependencies, optional ids that do not resolve are dropped, and
        // installable reflects the dependency's own state rather than this plugin's.
        description.optionalDependencies = plugin.getOptionalDependencies().stream().map( pid ->
        {
            PluginMergedDetails dependencyPlugin = PluginConfigManager.getInstance().getPlugin( pid, betaVersions, version );
            if( dependencyPlugin != null )
            {
                boolean deactivated = publicStore ? false : (dependencyPlugin.getAvailableState() == AvailableState.Deactivated);
                boolean installable = publicStore ? false : AvailableState.Installable == dependencyPlugin.getAvailableState();
                return new DependencyDescription( pid, dependencyPlugin.getName(), false, deactivated, installable );
            }
            return null;
        } ).filter( d -> d != null ).sorted( (a, b) -> a.getDisplayName().compareToIgnoreCase( b.getDisplayName() ) ).collect( Collectors.toList() );

        // Both lists start empty, so a plugin nobody depends on serializes as empty lists rather
        // than null.
        description.requiredBy = new ArrayList<>();
        description.extendedBy = new ArrayList<>();

        // Every plugin visible under the same beta and version filter is checked, and a plugin
        // naming this id both as required and as optional appears in both lists. These lists are
        // left unsorted in scan order.
        for( PluginMergedDetails details : PluginConfigManager.getInstance().getPlugins( null, null, betaVersions, null, version ) )
        {
            Collection<String> dependencies = details.getDependencies();
            boolean deactivated = publicStore ? false : (details.getAvailableState() == AvailableState.Deactivated);
            boolean installable = publicStore ? false : AvailableState.Installable == details.getAvailableState();
            if( dependencies.contains( plugin.getId() ) )
            {
                description.requiredBy.add( new DependencyDescription( details.getId(), details.getName(), false, deactivated, installable ) );
            }
            if( details.getOptionalDependencies().contains( plugin.getId() ) )
            {
                description.extendedBy.add( new DependencyDescription( details.getId(), details.getName(), false, deactivated, installable ) );
            }
        }

        // Only in public store mode are target products derived from the plugin's app and flags
        // instead of the locally running modules.
        if( publicStore )
        {
            Collection<String> flags = plugin.getFlags();
            description.availableForProduct = new ArrayList<>();
            // Plugins for "inetcore" or "cowork" list all four products, while single-product apps
            // list themselves plus any product named in the flags. For example, app "reporting"
            // with flags {"pdfc"} yields reporting and pdfc. An app value not covered here leaves
            // the list empty.
            switch( plugin.getApp() )
            {
                case "inetcore" :
                    description.availableForProduct.add( new LocalizedKey( "reporting", PluginConfigManager.getAppName( "reporting" ) ) );
                    description.availableForProduct.add( new LocalizedKey( "helpdesk", PluginConfigManager.getAppName( "helpdesk" ) ) );
                    description.availableForProduct.add( new LocalizedKey( "pdfc", PluginConfigManager.getAppName( "pdfc" ) ) );
                    description.availableForProduct.add( new LocalizedKey( "cowork", PluginConfigManager.getAppName( "cowork" ) ) );
                    break;
                case "reporting" :
                    description.availableForProduct.add( new LocalizedKey( "reporting", PluginConfigManager.getAppName( "reporting" ) ) );
                    if( flags.contains( "helpdesk" ) )
                    {
                        description.availableForProduct.add( new LocalizedKey( "helpdesk", PluginConfigManager.getAppName( "helpdesk" ) ) );
                    }
                    if( flags.contains( "pdfc" ) )
                    {
                        description.availableForProduct.add( new LocalizedKey( "pdfc", PluginConfigManager.getAppName( "pdfc" ) ) );
                    }
                    if( flags.contains( "cowork" ) )
                    {
                        description.availableForProduct.add( new LocalizedKey( "cowork", PluginConfigManager.getAppName( "cowork" ) ) );
                    }
                    break;
                case "pdfc" :
                    description.availableForProduct.add( new LocalizedKey( "pdfc", PluginConfigManager.getAppName( "pdfc" ) ) );
                    if( flags.contains( "reporting" ) )
                    {
                        description.availableForProduct.add( new LocalizedKey( "reporting", PluginConfigManager.getAppName( "reporting" ) ) );
                    }
                    if( flags.contains( "helpdesk" ) )
                    {
                        description.availableForProduct.add( new LocalizedKey( "helpdesk", PluginConfigManager.getAppName( "helpdesk" ) ) );
                    }
                    if( flags.contains( "cowork" ) )
                    {
                        description.availableForProduct.add( new LocalizedKey( "cowork", PluginConfigManager.getAppName( "cowork" ) ) );
                    }
                    break;
                case "helpdesk" :
                    description.availableForProduct.add( new LocalizedKey( "helpdesk", PluginConfigManager.getAppName( "helpdesk" ) ) );
                    if( flags.contains( "reporting" ) )
                    {
                        description.availableForProduct.add( new LocalizedKey( "reporting", PluginConfigManager.getAppName( "reporting" ) ) );
                    }
                    if( flags.contains( "pdfc" ) )
                    {
                        description.availableForProduct.add( new LocalizedKey( "pdfc", PluginConfigManager.getAppName( "pdfc" ) ) );
                    }
                    if( flags.contains( "cowork" ) )
                    {
                        description.availableForProduct.add( new LocalizedKey( "cowork", PluginConfigManager.getAppName( "cowork" ) ) );
                    }
                    break;
                case "cowork" :
                    description.availableForProduct.add( new LocalizedKey( "reporting", PluginConfigManager.getAppName( "reporting" ) ) );
                    description.availableForProduct.add( new LocalizedKey( "helpdesk", PluginConfigManager.getAppName( "helpdesk" ) ) );
                    description.availableForProduct.add( new LocalizedKey( "pdfc", PluginConfigManager.getAppName( "pdfc" ) ) );
                    description.availableForProduct.add( new LocalizedKey( "cowork", PluginConfigManager.getAppName( "cowork" ) ) );
                    break;
            }
            description.isJar = flags.contains( "jar" );
        }
        else
        {
            // Outside the public store, the apps are the registered GUI modules whose classes come
            // from this plugin's class loader.
            List<LocalizedKey> apps = new ArrayList<>();
            ServerPluginDescription pluginDescription = ServerPluginManager.getInstance().getPluginDescription( plugin.getId() );
            // Skipped when the server plugin manager does not know the id, or when the id is the
            // store client plugin itself, leaving apps empty.
            if( pluginDescription != null && !PluginStoreClientPlugin.PLUGIN_ID.equals( pluginDescription.getId() ) )
            {
                ClassLoader classLoader = pluginDescription.getClassLoader();
                ModuleManager instance = ModuleManager.getInstance();
                for( String s : instance.getPaths() )
                {
                    IModule module = instance.getModule( s );
                    // Modules are matched by class loader equality, so only modules whose classes
                    // were loaded through this plugin's loader are counted.
                    if( module.getClass().getClassLoader().equals( classLoader ) )
                    {
                        apps.add( new LocalizedKey( module.getPath(), module.getName() ) );
                    }
                }
            }
            description.apps = apps;
        }

        return description;
    }
}
