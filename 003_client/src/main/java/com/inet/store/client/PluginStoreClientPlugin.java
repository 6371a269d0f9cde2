/*
 * Registers the plugin store's extensions with the plugin manager, then finishes setup in init
 * once runtime configuration can be read. registerExtension creates the handlers, the service
 * methods and the script and style bundles. It keeps the script bundle and the websocket handler
 * in fields, and init uses both. So registerExtension has to run before init, or those fields are
 * still null. init also appends to the script bundle after it was registered, which works because
 * the registered description wraps that same bundle object.
 */
package com.inet.store.client;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.http.PluginServlet;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.notification.NotificationGroup;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.Executable;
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
import com.inet.shared.plugins.theme.server.ThemeResource;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.internal.UpdateIntervalMigrator;
import com.inet.store.client.server.ReleaseNotesProcessor;
import com.inet.store.client.setup.StorePluginActivationInformation;
import com.inet.store.client.setup.UpdatePluginSetupStep;
import com.inet.store.client.ui.StoreModule;
import com.inet.store.client.ui.StoreServlet;
import com.inet.store.client.ui.events.RegisterForUpdatesEvent;
import com.inet.store.client.ui.handler.ChangelogMethod;
import com.inet.store.client.ui.handler.ExecuteActionMethod;
import com.inet.store.client.ui.handler.InitializeStoreMethod;
import com.inet.store.client.ui.handler.LoadPluginDetailsMethod;
import com.inet.store.client.ui.handler.LoadPluginsMethod;
import com.inet.store.client.ui.handler.LoadSuggestionsMethod;
import com.inet.store.client.ui.handler.IconMethod;
import com.inet.store.client.ui.handler.ScreenshotMethod;
import com.inet.store.client.ui.handler.TeaserMethod;
import com.inet.store.client.ui.handler.PrepareActionMethod;
import com.inet.store.client.ui.handler.ProductIconHandler;
import com.inet.store.client.ui.handler.RestartHandler;
import com.inet.store.client.ui.handler.SaveSettingsHandler;
import com.inet.store.client.ui.handler.SideloadHandler;
import com.inet.store.client.ui.handler.StoreProductIconHandler;
import com.inet.store.client.ui.handler.UpdateNowHandler;
import com.inet.store.client.ui.handler.VendorIconHandler;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * The optional dependencies named here are the ones checked below before their types are used:
 * help through runIfPluginLoaded, theme and setupwizard through isPluginLoaded.
 */
@PluginInfo( //
        group = "system;administration", //
        id = PluginStoreClientPlugin.PLUGIN_ID, //
        dependencies = "remotegui", //
        optionalDependencies = "theme;setupwizard;help", //
        icon = "com/inet/store/client/images/store_48.png", // icon shown on the plugin store website
        flags = "core", //
        packages = "com.inet.store.client.internal;com.inet.store.client.shared", // exported packages
        version = "22.10.584" //
)
public class PluginStoreClientPlugin implements ServerPlugin
{

    /**
     * Config key to also offer betaversions of plugin to admin.
     */
    @Nonnull
    public static final ConfigKey KEY_STORE_BETAVERSION =
                                                        new ConfigKey( "store.betaversions", Boolean.FALSE.toString(), Boolean.class );

    /**
     * Config key for the update interval of the plugins.
     */
    @Nonnull
    public static final ConfigKey KEY_STORE_UPDATEINTERVAL =
                                                           new ConfigKey( "store.updateinterval", "7", Integer.class );

    /**
     * Plugin id of this plugin
     */
    public final static String PLUGIN_ID = "pluginstore.client";

    /**
     * I18N for this plugin to read message for server side messages and UI elements
     */
    public final static I18nMessages CLIENT_MSG =
                                                new I18nMessages( "com.inet.store.client.ui.i18n.LanguageResources", PluginStoreClientPlugin.class );

    /**
     * I18N for this plugin to read message for setup UI elements
     */
    public final static I18nMessages SETUP_CLIENT_MSG =
                                                      new I18nMessages( "com.inet.store.client.setup.i18n.ClientMessages", PluginStoreClientPlugin.class );

    /**
     * Handler for the websocket events of the store
     */
    private RegisterForUpdatesEvent wsEventHandler;

    /**
     * Null until registerExtension runs; kept so that init can add a file to the already
     * registered store.js bundle.
     */
    private FileCombiner.CombinedFile scriptBundle;

    /**
     * Registers the help of the store.
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // Registers the help under the key pluginstore with Permission.CONFIGURATION and an empty
        // array as the last argument.
        container.add( new HelpProviderImpl( "pluginstore", 9756, Permission.CONFIGURATION ) {}, new String[0] );
        // The release notes processor is not registered directly; it is wrapped in an Executable
        // and handed to runIfPluginLoaded with the id of the optional help dependency.
        ServerPluginManager.getInstance().runIfPluginLoaded( "help", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // HelpPageContentProcessor comes from the help API, so this call is only reached
                // inside the Executable passed above.
                HelpPageContentProcessor.register( new ReleaseNotesProcessor() );
            }
        } );
    }

    /**
     * Registers all extensions of this plugin.
     *
     * @param serverPluginManager the plugin manager
     */
    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // The update interval migrator is added before any other registration of this plugin.
        ConfigurationManager.getInstance().addConfigurationMigrator( new UpdateIntervalMigrator() );

        // register notification group
        serverPluginManager.register( NotificationGroup.class, new StoreNotificationGroup() );

        // register gui module
        IModule module = new StoreModule();
        // The module is kept in a local variable only for this registration; nothing later in the
        // class refers to it.
        serverPluginManager.register( IModule.class, module );

        // add servlet
        StoreServlet servlet = new StoreServlet();
        // The servlet is registered first and filled afterwards; the service methods added below
        // still take effect because the manager holds this same instance.
        serverPluginManager.register( PluginServlet.class, servlet );

        // add service method
        servlet.addServiceMethod( new InitializeStoreMethod() );
        // Each handler becomes one service method of the store servlet; adding the same kind twice
        // would simply add a second instance.
        servlet.addServiceMethod( new LoadPluginsMethod() );
        servlet.addServiceMethod( new IconMethod() );
        servlet.addServiceMethod( new LoadPluginDetailsMethod() );
        servlet.addServiceMethod( new ScreenshotMethod() );
        servlet.addServiceMethod( new TeaserMethod() );
        servlet.addServiceMethod( new PrepareActionMethod() );
        servlet.addServiceMethod( new ExecuteActionMethod() );
        servlet.addServiceMethod( new RestartHandler() );
        servlet.addServiceMethod( new SaveSettingsHandler() );
        servlet.addServiceMethod( new SideloadHandler() );
        servlet.addServiceMethod( new LoadSuggestionsMethod() );
        servlet.addServiceMethod( new ProductIconHandler() );
        servlet.addServiceMethod( new VendorIconHandler() );
        servlet.addServiceMethod( new StoreProductIconHandler() );
        servlet.addServiceMethod( new ChangelogMethod() );
        servlet.addServiceMethod( new UpdateNowHandler() );

        // update event
        wsEventHandler = new RegisterForUpdatesEvent();
        // Kept in a field because init must call registerListeners on this exact instance after
        // registration.
        serverPluginManager.register( WebSocketEvent.class, wsEventHandler );

        // The script bundle is served with a UTF-8 JavaScript content type, so the combined
        // scripts and messages are all delivered as one text resource.
        scriptBundle = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );

        // Files are added in this order, model, then controller, then directives, and the combined
        // output follows the order of the add calls.
        scriptBundle.add( getClass(), "/com/inet/store/client/ui/js/storemodel.js" );
        scriptBundle.add( getClass(), "/com/inet/store/client/ui/js/storecontroller.js" );
        scriptBundle.add( getClass(), "/com/inet/store/client/ui/js/storedirectives.js" );
        // Builds a second I18nMessages over the same resource bundle as CLIENT_MSG, so the script
        // sees the same texts the server uses.
        scriptBundle.addMessages( new I18nMessages( "com.inet.store.client.ui.i18n.LanguageResources", PluginStoreClientPlugin.class ) );

        // Published to the remotegui plugin under the resource name store.js.
        serverPluginManager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "store.js", scriptBundle ) );

        // Unlike the script bundle, the CSS bundle is a local variable because nothing adds to it
        // after registration.
        FileCombiner.CombinedFile cssBundle = new FileCombiner.CombinedFile( "text/css" );
        cssBundle.add( getClass(), "/com/inet/store/client/ui/css/store.css" );
        cssBundle.add( getClass(), "/com/inet/store/client/ui/css/store-sprites.css" );
        // Registered for remotegui as defaulttheme.css; this overload takes an extra numeric
        // argument that the store.js registration does not pass.
        serverPluginManager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 107, "defaulttheme.css", cssBundle ) );

        // The LESS sources are registered only when the optional theme plugin is loaded, since
        // ThemeResource belongs to that dependency.
        if( serverPluginManager.isPluginLoaded( "theme" ) )
        {
            // getResource returns null if the path is not found in the class's resources; the
            // value is passed on unchecked.
            serverPluginManager.register( ThemeResource.class, new ThemeResource( "remotegui", this.getClass().getResource( "/com/inet/store/client/ui/css/store.less" ) ) );
            serverPluginManager.register( ThemeResource.class, new ThemeResource( "remotegui", this.getClass().getResource( "/com/inet/store/client/ui/css/store-sprites.less" ) ) );
        }

        // The setup steps need the setup wizard and are skipped when the pluginstore.server plugin
        // is loaded in the same server.
        if( serverPluginManager.isPluginLoaded( "setupwizard" ) && !serverPluginManager.isPluginLoaded( "pluginstore.server" ) )
        {
            // The update step and the activation information are registered together, so the
            // wizard gets both or neither.
            serverPluginManager.register( SetupStep.class, new UpdatePluginSetupStep() );
            serverPluginManager.register( PluginActivationInformation.class, new StorePluginActivationInformation() );
        }

        // register the website download handlers
        serverPluginManager.register( ServiceMethod.class, new WebsiteDownloadHandler( "reporting", "", true ) );
        // One download handler per product id, each with an empty second argument and the flag
        // true, as for reporting above.
        serverPluginManager.register( ServiceMethod.class, new WebsiteDownloadHandler( "helpdesk", "", true ) );
        serverPluginManager.register( ServiceMethod.class, new WebsiteDownloadHandler( "pdfc", "", true ) );
        serverPluginManager.register( ServiceMethod.class, new WebsiteDownloadHandler( "cowork", "", true ) );
    }

    /**
     * init the plugin
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // append public store config
        if( PluginConfigManager.getInstance().isPublicStore() )
        {
            // Checked in init rather than registerExtension; appending to the already registered
            // bundle extends the served store.js.
            scriptBundle.add( getClass(), "/com/inet/store/client/ui/js/publicstoreconfig.js" );
        }

        // init WS update handler
        wsEventHandler.registerListeners();

        // check update with a interval
        PluginConfigManager.getInstance().startUpdateTask();

        // clear obsolete file
        PersistenceEntry changesFolder = Persistence.getInstance().resolve( ".changes" );
        // The exists check means the delete is only attempted when a .changes entry is present, so
        // a fresh installation does nothing here.
        if( changesFolder.exists() )
        {
            // Removes the whole .changes tree, including anything below it, on every start where
            // it exists.
            changesFolder.deleteTree();
        }

        // add the setup messages to the script of the setup wizard
        if( serverPluginManager.isPluginLoaded( "setupwizard" ) )
        {
            // Looks for the first registered description named setupWizardCore.js and appends the
            // setup messages to it; if no such description exists, nothing happens.
            serverPluginManager.get( CombinedFileDescription.class ).stream() //
                    .filter( f -> f.getResourceName().equals( "setupWizardCore.js" ) ) //
                    .findFirst() //
                    .ifPresent( f -> f.getCombinedFile().addMessages( SETUP_CLIENT_MSG ) );
        }
    }

    /**
     * Does nothing, so the bundles, handlers and update task created earlier stay as they are
     * after a reset.
     */
    @Override
    public void reset()
    {
        // nothing to do
    }

    /**
     * Like reset, a restart leaves everything set up in registerExtension and init untouched.
     */
    @Override
    public void restart()
    {
        // nothing to do
    }
}
