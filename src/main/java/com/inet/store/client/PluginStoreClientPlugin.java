/*
 * Registers the plugin store's administration UI with the server plugin manager. registerExtension
 * wires a servlet with its service methods, a web socket event, combined script, stylesheet and
 * HTML resources, and theme, setup wizard and help parts that depend on which plugins are loaded.
 * init then finishes the setup: it may extend the script bundle and starts background work for
 * update listeners, the periodic update check and cleanup. The fields socketEvents and
 * combinedScript are set in registerExtension and read in init, so registerExtension must run
 * first; otherwise init fails with a NullPointerException.
 */
package com.inet.store.client;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.http.PluginServlet;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.notification.NotificationGroup;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.modules.website.WebsiteDownloadHandler;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.internal.UpdateIntervalMigrator;
import com.inet.store.client.plugin.help.HelpPluginSetup;
import com.inet.store.client.plugin.help.ReleaseInformationProcessor;
import com.inet.store.client.setup.LegacyPluginActivationInfo;
import com.inet.store.client.setup.UpdatePluginSetupStep;
import com.inet.store.client.ui.StoreModule;
import com.inet.store.client.ui.StoreServlet;
import com.inet.store.client.ui.events.RegisterForUpdatesEvent;
import com.inet.store.client.ui.handler.ChangelogServiceMethod;
import com.inet.store.client.ui.handler.ExecuteActionServiceMethod;
import com.inet.store.client.ui.handler.InitializeStoreServiceMethod;
import com.inet.store.client.ui.handler.LoadPluginDetailsMethod;
import com.inet.store.client.ui.handler.LoadPluginsMethod;
import com.inet.store.client.ui.handler.LoadSuggestionsMethod;
import com.inet.store.client.ui.handler.PluginHistoryMethod;
import com.inet.store.client.ui.handler.PluginIconMethod;
import com.inet.store.client.ui.handler.PluginScreenshotMethod;
import com.inet.store.client.ui.handler.PluginTeaserMethod;
import com.inet.store.client.ui.handler.PrepareActionMethod;
import com.inet.store.client.ui.handler.ProductIconMethod;
import com.inet.store.client.ui.handler.RestartServerMethod;
import com.inet.store.client.ui.handler.SaveSettingsMethod;
import com.inet.store.client.ui.handler.SideloadMethod;
import com.inet.store.client.ui.handler.StoreProductIconMethod;
import com.inet.store.client.ui.handler.UpdateNowMethod;
import com.inet.store.client.ui.handler.VendorIconMethod;
import com.inet.theme.server.ThemeResource;

import java.net.URL;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * The client plugin with the UI
 *
 */
@PluginInfo(//
    id = PluginStoreClientPlugin.PLUGIN_ID, //
    version = "25.10.587", //
    dependencies = "remotegui;htmlengine", //
    optionalDependencies = "theme;setupwizard;help", //
    group = "system;administration", //
    icon = "com/inet/store/client/images/store_48.png", //
    packages = "com.inet.store.client.internal;com.inet.store.client.shared", //
    flags = { "core" })
public class PluginStoreClientPlugin implements ServerPlugin
{

    /**
     * Whether beta versions of the plugins should be offered
     */
    @Nonnull
    public static final ConfigKey KEY_STORE_BETAVERSION = new ConfigKey( "store.betaversions", Boolean.FALSE.toString(), Boolean.class );

    /**
     * The interval of the update check
     */
    @Nonnull
    public static final ConfigKey KEY_STORE_UPDATEINTERVAL = new ConfigKey( "store.updateinterval", "7", Integer.class );

    /**
     * The pluginid of this plugin.
     */
    public static final String PLUGIN_ID = "pluginstore.client";

    /**
     * for the client in the UI
     */
    public static final I18nMessages CLIENT_MSG =
        new I18nMessages( "com.inet.store.client.ui.i18n.LanguageResources", PluginStoreClientPlugin.class );

    /**
     * for the client during install in the setup-wizard
     */
    public static final I18nMessages SETUP_CLIENT_MSG =
        new I18nMessages( "com.inet.store.client.setup.i18n.ClientMessages", PluginStoreClientPlugin.class );

    // Created and registered as a WebSocketEvent in registerExtension, but its listeners are
    // registered only later by the background task started in init; it stays null until
    // registerExtension has run.
    private RegisterForUpdatesEvent socketEvents;

    // Kept as a field so init can still append a script to the bundle after it was registered as
    // store.js; init depends on registerExtension having assigned it.
    private CombinedFile combinedScript;


    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        // This provider is added whether or not the help plugin is loaded, and only users with the
        // configuration permission get it.
        HelpProviderImpl helpProvider = new HelpProviderImpl( "pluginstore", 9756, Permission.CONFIGURATION )
        {
        };
        helpProviderContainer.add( helpProvider );

        // The help pages, the content processor and the early access help are only added when the
        // help plugin is loaded; without it only the pluginstore help is registered.
        ServerPluginManager.getInstance().runIfPluginLoaded( "help", () -> {
            // The release information processor is registered before the help page, so it is
            // already in place when the page content is processed.
            HelpPageContentProcessor.register( new ReleaseInformationProcessor() );
            // In help center mode the resources and the /help service methods are registered here.
            if( ConfigurationManager.isHelpCenterMode() )
            {
                // registerExtension also calls registerResources when help is loaded, so in help
                // center mode the resources may be registered twice.
                HelpPluginSetup.registerResources( ServerPluginManager.getInstance() );
                HelpPluginSetup.registerInitListener( ServerPluginManager.getInstance() );
            }
            HelpPluginSetup.registerHelpPage( DynamicExtensionManager.getInstance() );
            // another context sensitive help in case of early access
            HelpProviderImpl earlyAccessHelpProvider = new HelpProviderImpl( "eap", 1004, Permission.CONFIGURATION )
            {
            };
            helpProviderContainer.add( earlyAccessHelpProvider );
        } );
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // The migrator is added before any other registration of this plugin.
        ConfigurationManager.getInstance().addConfigurationMigrator( new UpdateIntervalMigrator() );
        spm.register( NotificationGroup.class, new StoreNotificationGroup() );
        spm.register( IModule.class, new StoreModule() );
        // The servlet is registered first and the service methods are added to the same instance
        // afterwards; since the registered object is this instance, it ends up with every method
        // added below.
        StoreServlet store = new StoreServlet();
        spm.register( PluginServlet.class, store );
        store.addServiceMethod( new InitializeStoreServiceMethod() );
        store.addServiceMethod( new LoadPluginsMethod() );
        store.addServiceMethod( new PluginIconMethod() );
        store.addServiceMethod( new LoadPluginDetailsMethod() );
        store.addServiceMethod( new PluginScreenshotMethod() );
        store.addServiceMethod( new PluginTeaserMethod() );
        store.addServiceMethod( new PrepareActionMethod() );
        store.addServiceMethod( new ExecuteActionServiceMethod() );
        store.addServiceMethod( new RestartServerMethod() );
        store.addServiceMethod( new SaveSettingsMethod() );
        store.addServiceMethod( new SideloadMethod() );
        store.addServiceMethod( new LoadSuggestionsMethod() );
        store.addServiceMethod( new ProductIconMethod() );
        store.addServiceMethod( new VendorIconMethod() );
        store.addServiceMethod( new StoreProductIconMethod() );
        store.addServiceMethod( new ChangelogServiceMethod() );
        store.addServiceMethod(new UpdateNowMethod());
        store.addServiceMethod(new PluginHistoryMethod());
        // Stored in a field because init must later register its listeners.
        socketEvents = new RegisterForUpdatesEvent();
        spm.register( WebSocketEvent.class, socketEvents );

        Class<?> pluginClass = getClass();
        // Starts with an empty URL array; the three scripts are added in the order model,
        // controller, directives, and init may append a fourth.
        combinedScript = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        combinedScript.add( pluginClass, "/com/inet/store/client/ui/js/storemodel.js" );
        combinedScript.add( pluginClass, "/com/inet/store/client/ui/js/storecontroller.js" );
        combinedScript.add( pluginClass, "/com/inet/store/client/ui/js/storedirectives.js" );
        // Builds a new I18nMessages over the same bundle and class as CLIENT_MSG, so the client
        // messages are delivered together with the store scripts.
        combinedScript.addMessages( new I18nMessages( "com.inet.store.client.ui.i18n.LanguageResources", PluginStoreClientPlugin.class ) );
        // Registered under the remotegui plugin with the name store.js, while init can still add
        // to combinedScript after this point.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "store.js", combinedScript ) );

        // Unlike the script bundle, the CSS bundle is not kept in a field because nothing is added
        // to it later.
        CombinedFile combinedCSS = new CombinedFile( "text/css", new URL[0] );
        combinedCSS.add( pluginClass, "/com/inet/store/client/ui/css/store.css" );
        combinedCSS.add( pluginClass, "/com/inet/store/client/ui/css/store-sprites.css" );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 107, "defaulttheme.css", combinedCSS ) );

        CombinedFile combinedPluginHistory = new CombinedFile( "text/html; charset=utf-8", new URL[0] );
        combinedPluginHistory.add( getClass(), "/com/inet/store/client/ui/pluginhistory.html" );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 301, "pluginhistory.html", combinedPluginHistory ) );

        // theme is only an optional dependency, so the ThemeResource registrations are guarded by
        // this check.
        if( spm.isPluginLoaded( "theme" ) )
        {
            spm.register( ThemeResource.class, new ThemeResource( "remotegui", pluginClass.getResource( "/com/inet/store/client/ui/css/store.less" ) ) );
            spm.register( ThemeResource.class, new ThemeResource( "remotegui",
                    pluginClass.getResource( "/com/inet/store/client/ui/css/store-sprites.less" ) ) );
        }
        // Both registrations need the setupwizard plugin loaded and pluginstore.server not loaded;
        // if the server plugin is present, neither is added.
        if( spm.isPluginLoaded( "setupwizard" ) && !spm.isPluginLoaded( "pluginstore.server" ) )
        {
            // setup wizard is installed and no plugin store server is present
            spm.register( SetupStep.class, new UpdatePluginSetupStep() );
            spm.register( PluginActivationInformation.class, new LegacyPluginActivationInfo() );
        }
        // Unlike the block above, this runs whenever setupwizard is loaded, whether or not
        // pluginstore.server is present.
        if( spm.isPluginLoaded( "setupwizard" ) )
        {
            CombinedFile setupCoreJs = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
            // This bundle holds only the setup messages and no script files.
            setupCoreJs.addMessages( SETUP_CLIENT_MSG );

            spm.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui", "setupWizardCore.js", setupCoreJs ) );
        }

        // The help resources are registered here whenever help is loaded; registerHelp registers
        // them again only in help center mode.
        if( spm.isPluginLoaded( "help" ) )
        {
            HelpPluginSetup.registerResources( spm );
        }

        // Four download handlers are registered, and they differ only in their first argument.
        spm.register( ServiceMethod.class, new WebsiteDownloadHandler( "reporting", "", true ) );
        spm.register( ServiceMethod.class, new WebsiteDownloadHandler( "helpdesk", "", true ) );
        spm.register( ServiceMethod.class, new WebsiteDownloadHandler( "pdfc", "", true ) );
        spm.register( ServiceMethod.class, new WebsiteDownloadHandler( "cowork", "", true ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // publicstoreconfig.js is appended only in public store mode, after the three scripts from
        // registerExtension, so it is the last file in the bundle.
        if( PluginConfigManager.getInstance().isPublicStore() )
        {
            combinedScript.add( getClass(), "/com/inet/store/client/ui/js/publicstoreconfig.js" );
        }

        // runs in the background
        ForkJoinPool.commonPool().execute( () -> {
            // This task runs on the common fork-join pool, so init returns before the listeners
            // exist and before the update task starts; an exception thrown inside it does not
            // reach init.
            socketEvents.registerListeners();

            // start the periodic update check
            PluginConfigManager.getInstance().startUpdateTask();

            // Remove obsolete files
            PersistenceEntry fileToDelete = Persistence.getInstance().resolve( ".changes" );
            // Checking exists first means deleteTree runs only when the entry is present, so later
            // starts, where it is already gone, skip the deletion.
            if( fileToDelete.exists() )
            {
                fileToDelete.deleteTree();
            }
        } );

        // The /help service methods and the early access help are added here only for a non-public
        // store; the early access help as a HelpProviderContainer extension, in addition to the one
        // already added in registerHelp when the help plugin is loaded.
        if( !PluginConfigManager.getInstance().isPublicStore() )
        {
            // The lambda runs only if the help plugin is loaded; in public store mode this whole
            // block is skipped.
            spm.runIfPluginLoaded( "help", () -> {
                HelpPluginSetup.registerServiceMethods( DynamicExtensionManager.getInstance() );
                // another context sensitive help in case of early access
                HelpProviderImpl earlyAccessHelpProvider = new HelpProviderImpl( "eap", 1004, Permission.CONFIGURATION )
                {
                };
                // Instead of adding to a container directly, this registers an extension that adds
                // the provider to each container it is called with.
                ServerPluginManager.getInstance().register( HelpProviderContainer.class, container -> container.add( earlyAccessHelpProvider ) );
            } );
        }
    }

    /**
     * Not implemented
     */
    @Override
    public void reset()
    {
        // nothing to do here
    }

    /**
     * Not implemented
     */
    @Override
    public void restart()
    {
        // nothing to do here
    }
}
