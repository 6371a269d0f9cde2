/*
 * Turns one merged plugin record into the data for the details dialog. Most fields are copied
 * directly. A queued task for the plugin overrides its state. Version labels get channel suffixes,
 * and the changelog and migration notes are converted from Markdown. Dependencies are resolved
 * through the config manager, and all plugins are scanned to find which ones require or extend
 * this one. After that, a public store fills the products the plugin works with, while any other
 * store lists the UI modules loaded by the plugin's class loader.
 */
package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.markdown.MarkDown2Html;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.ModuleManager;
import com.inet.store.client.internal.MavenChannel;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.internal.TaskQueue;
import com.inet.store.client.shared.AvailableState;
import com.inet.store.client.shared.InstallSource;
import com.inet.store.client.shared.PluginMergedDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Description of a plugin with all informations used in the details dialog.
 */
@JsonData
public class PluginDetailsDescription
{

  private String id;

  /**
   * Set to InProgress whenever the task queue holds a task keyed by this plugin's id, whatever the
   * plugin's own state is.
   */
  private AvailableState state;

  private boolean running;

  private boolean updated;

  private String error;

  private String name;

  private String description;

  /**
   * Copied from the artifact size of the merged record.
   */
  private long size;

  /**
   * Holds the enum constant name of the install source.
   */
  private String installSource;

  /**
   * Carries " (Beta)" or " (SideLoad)" appended for those install sources, so it is meant for
   * display, not for comparing versions.
   */
  private String version;

  /**
   * Carries " (Beta)" when the update comes from the beta channel.
   */
  private String updatedVersion;

  private boolean beta;

  private String betaVersion;

  private List<String> categories;

  // Beziehungen
  private List<DependencyDescription> dependencies;

  /**
   * Holds only optional dependencies that could be resolved, sorted by name.
   */
  private List<DependencyDescription> optionalDependencies;

  /**
   * Holds the plugins that list this one as a required dependency.
   */
  private List<DependencyDescription> requiredBy;

  /**
   * Holds the plugins that list this one as an optional dependency.
   */
  private List<DependencyDescription> extendedBy;

  private int screenshotsCount;

  /**
   * Holds HTML produced from the Markdown changelog.
   */
  private String changelog;

  private String migration;

  /**
   * Filled only for a public store; otherwise it stays null.
   */
  private List<LocalizedKey> availableForProduct;

  // Server
  private boolean deactivatable;

  private boolean deinstallable;

  /**
   * Filled only outside a public store; otherwise it stays null.
   */
  private List<LocalizedKey> apps;

  /**
   * Set only in the public-store branch and stays false otherwise.
   */
  private boolean isJar;

  /**
   * Create new description from a {@link PluginMergedDetails}.
   * 
   * @param plugin the plugin that should be used
   * @param betaVersions true if beta versions should be used to create the description
   * @param installedVersion the installed version. This is used to filter the dependencies
   * @return the plugin description
   */
  public static PluginDetailsDescription from( PluginMergedDetails plugin, boolean betaVersions,
                                               String installedVersion )
  {
    PluginDetailsDescription pluginDesc = new PluginDetailsDescription();
    pluginDesc.id = plugin.getId();
    pluginDesc.state = plugin.getAvailableState();
    if( TaskQueue.getInstance().hasTaskWithKey( plugin.getId() ) )
    {
      pluginDesc.state = AvailableState.InProgress;
    }
    pluginDesc.running = plugin.isRunning();
    pluginDesc.updated = plugin.isUpdated();
    pluginDesc.error = plugin.getError();
    pluginDesc.name = plugin.getName();
    pluginDesc.description = plugin.getDescription();
    pluginDesc.size = plugin.getArtifactSize();
    pluginDesc.installSource = plugin.getInstallSource().name();
    pluginDesc.version = plugin.getVersion();
    if( plugin.getInstallSource() == InstallSource.Beta )
    {
      pluginDesc.version += " (Beta)";
    }
    if( plugin.getInstallSource() == InstallSource.SideLoad )
    {
      pluginDesc.version += " (SideLoad)";
    }

    pluginDesc.beta = MavenChannel.Beta == plugin.getUpdatedChannel();
    pluginDesc.updatedVersion = plugin.getUpdatedVersion();
    if( pluginDesc.beta )
    {
      pluginDesc.updatedVersion += " (Beta)";
    }
    pluginDesc.betaVersion = plugin.getBetaVersion();

    pluginDesc.categories = plugin.getCategories();
    pluginDesc.screenshotsCount = plugin.getScreenshots().size();

    // One converter is configured once and reused for both the changelog and the migration text.
    MarkDown2Html markDown = new MarkDown2Html().hardbreak( true ).blankTarget( true );

    pluginDesc.changelog = markDown.convert( plugin.getChangelog() );
    pluginDesc.migration = markDown.convert( plugin.getMigration() );

    pluginDesc.deactivatable = plugin.isDeactivatable();
    pluginDesc.deinstallable = plugin.isDeinstallable();

    // This flag is read once and steers every disabled and willBeInstalled flag below: in a public
    // store they are all false.
    boolean publicStore = PluginConfigManager.getInstance().isPublicStore();

    // A resolved dependency counts as missing when this plugin is not Installable (so it is
    // present) and the dependency is not running. An unresolved id is listed with the id as its
    // name and is always missing. It is marked to be installed when the store is not public and
    // this plugin is still Installable.
    pluginDesc.dependencies = plugin.getDependencies().stream().map( id -> {
      PluginMergedDetails dependency = PluginConfigManager.getInstance().getPlugin( id, betaVersions, installedVersion );
      if( dependency != null )
      {
        boolean missing = plugin.getAvailableState() != AvailableState.Installable && !dependency.isRunning();
        boolean disabled = publicStore ? false : dependency.getAvailableState() == AvailableState.Deactivated;
        return new DependencyDescription( id, dependency.getName(), missing, disabled, false );
      }
      boolean willBeInstalled = publicStore ? false : AvailableState.Installable == plugin.getAvailableState();
      return new DependencyDescription( id, id, true, false, willBeInstalled );
    } ).sorted( ( a, b ) -> {
      // Names are compared ignoring case, with a null name sorted as "".
      return Objects.requireNonNullElse( a.getDisplayName(), "" )
                    .compareToIgnoreCase( Objects.requireNonNullElse( b.getDisplayName(), "" ) );
    } ).collect( Collectors.toList() );

    // Unlike required dependencies, optional ones that cannot be resolved are dropped by the null
    // filter.
    pluginDesc.optionalDependencies = plugin.getOptionalDependencies().stream().map( id -> {
      PluginMergedDetails dependency = PluginConfigManager.getInstance().getPlugin( id, betaVersions, installedVersion );
      if( dependency != null )
      {
        boolean disabled = publicStore ? false : dependency.getAvailableState() == AvailableState.Deactivated;
        boolean willBeInstalled = publicStore ? false : AvailableState.Installable == dependency.getAvailableState();
        return new DependencyDescription( id, dependency.getName(), false, disabled, willBeInstalled );
      }
      return null;
    } ).filter( d -> d != null ).sorted( ( a, b ) -> {
      return a.getDisplayName().compareToIgnoreCase( b.getDisplayName() );
    } ).collect( Collectors.toList() );

    pluginDesc.requiredBy = new ArrayList<>();
    pluginDesc.extendedBy = new ArrayList<>();
    // The reverse relations are found by scanning this list, built with the same beta flag and
    // installed version as the forward lookups.
    List<PluginMergedDetails> all = PluginConfigManager.getInstance().getPlugins( null, null, betaVersions, null,
                                                                                  installedVersion );

    for( PluginMergedDetails pmd : all )
    {
      Collection<String> coll = pmd.getDependencies();
      // These flags are computed once for each scanned plugin and shared by both lists. A plugin
      // that names this id both ways appears in requiredBy and extendedBy.
      boolean disabled = publicStore ? false : pmd.getAvailableState() == AvailableState.Deactivated;
      boolean willBeInstalled = publicStore ? false : AvailableState.Installable == pmd.getAvailableState();
      if( coll.contains( plugin.getId() ) )
      {
        pluginDesc.requiredBy.add( new DependencyDescription( pmd.getId(), pmd.getName(), false, disabled,
                                                              willBeInstalled ) );
      }

      coll = pmd.getOptionalDependencies();
      if( coll.contains( plugin.getId() ) )
      {
        pluginDesc.extendedBy.add( new DependencyDescription( pmd.getId(), pmd.getName(), false, disabled,
                                                              willBeInstalled ) );
      }
    }

    // Each app maps to a fixed product list, and flags add optional products. For example, app
    // "reporting" with flag "pdfc" but not "helpdesk" yields reporting, pdfc and cowork. An
    // unknown app yields an empty list. A switch on a String needs getApp() to be non-null.
    if( publicStore )
    {
      // available for
      Collection<String> flags = plugin.getFlags();
      pluginDesc.availableForProduct = new ArrayList<>();
      switch( plugin.getApp() )
      {
        case "inetcore":
          pluginDesc.availableForProduct.add( new LocalizedKey( "reporting",
                                                                PluginConfigManager.getAppName( "reporting" ) ) );
          pluginDesc.availableForProduct.add( new LocalizedKey( "helpdesk",
                                                                PluginConfigManager.getAppName( "helpdesk" ) ) );
          pluginDesc.availableForProduct.add( new LocalizedKey( "pdfc", PluginConfigManager.getAppName( "pdfc" ) ) );
          pluginDesc.availableForProduct.add( new LocalizedKey( "cowork", PluginConfigManager.getAppName( "cowork" ) ) );
          break;
        case "reporting":
          pluginDesc.availableForProduct.add( new LocalizedKey( "reporting",
                                                                PluginConfigManager.getAppName( "reporting" ) ) );
          if( flags.contains( "helpdesk" ) )
          {
            pluginDesc.availableForProduct.add( new LocalizedKey( "helpdesk",
                                                                  PluginConfigManager.getAppName( "helpdesk" ) ) );
          }
          if( flags.contains( "pdfc" ) )
          {
            pluginDesc.availableForProduct.add( new LocalizedKey( "pdfc", PluginConfigManager.getAppName( "pdfc" ) ) );
          }
          pluginDesc.availableForProduct.add( new LocalizedKey( "cowork", PluginConfigManager.getAppName( "cowork" ) ) );
          break;
        case "pdfc":
          pluginDesc.availableForProduct.add( new LocalizedKey( "pdfc", PluginConfigManager.getAppName( "pdfc" ) ) );
          if( flags.contains( "reporting" ) )
          {
            pluginDesc.availableForProduct.add( new LocalizedKey( "reporting",
                                                                  PluginConfigManager.getAppName( "reporting" ) ) );
          }
          if( flags.contains( "helpdesk" ) )
          {
            pluginDesc.availableForProduct.add( new LocalizedKey( "helpdesk",
                                                                  PluginConfigManager.getAppName( "helpdesk" ) ) );
          }
          pluginDesc.availableForProduct.add( new LocalizedKey( "cowork", PluginConfigManager.getAppName( "cowork" ) ) );
          break;
        case "helpdesk":
          pluginDesc.availableForProduct.add( new LocalizedKey( "helpdesk",
                                                                PluginConfigManager.getAppName( "helpdesk" ) ) );
          if( flags.contains( "reporting" ) )
          {
            pluginDesc.availableForProduct.add( new LocalizedKey( "reporting",
                                                                  PluginConfigManager.getAppName( "reporting" ) ) );
          }
          if( flags.contains( "pdfc" ) )
          {
            pluginDesc.availableForProduct.add( new LocalizedKey( "pdfc", PluginConfigManager.getAppName( "pdfc" ) ) );
          }
          pluginDesc.availableForProduct.add( new LocalizedKey( "cowork", PluginConfigManager.getAppName( "cowork" ) ) );
          break;
        case "cowork":
          pluginDesc.availableForProduct.add( new LocalizedKey( "reporting",
                                                                PluginConfigManager.getAppName( "reporting" ) ) );
          pluginDesc.availableForProduct.add( new LocalizedKey( "helpdesk",
                                                                PluginConfigManager.getAppName( "helpdesk" ) ) );
          pluginDesc.availableForProduct.add( new LocalizedKey( "pdfc", PluginConfigManager.getAppName( "pdfc" ) ) );
          pluginDesc.availableForProduct.add( new LocalizedKey( "cowork", PluginConfigManager.getAppName( "cowork" ) ) );
          break;
        default:
      }
      pluginDesc.isJar = flags.contains( "jar" );
    }
    else
    {
      // The list stays empty when the server plugin manager does not know the id, or when the id
      // is the store client itself.
      List<LocalizedKey> modules = new ArrayList<>();
      ServerPluginDescription description = ServerPluginManager.getInstance()
                                                               .getPluginDescription( plugin.getId() );
      if( description != null && !"pluginstore.client".equals( description.getId() ) )
      {
        ClassLoader cl = description.getClassLoader();
        ModuleManager manager = ModuleManager.getInstance();
        for( String path : manager.getPaths() )
        {
          IModule module = manager.getModule( path );
          // A module belongs to the plugin when its class was loaded by the plugin's class loader.
          // Modules are listed in the order the module manager returns its paths.
          if( module.getClass().getClassLoader().equals( cl ) )
          {
            modules.add( new LocalizedKey( module.getPath(), module.getName() ) );
          }
        }
      }
      pluginDesc.apps = modules;
    }

    return pluginDesc;

  }
}
