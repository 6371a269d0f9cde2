/*
 * Registers the plugin store client with the server plugin manager. registerExtension creates the
 * store servlet with its service methods, the notification group, the UI module, the websocket
 * event, the combined script, style and page resources, and the optional setup wizard, theme and
 * download extensions. registerHelp adds the help provider and the help-dependent pieces. init
 * builds on objects that registerExtension kept in fields, so registerExtension must run first or
 * storeJs and webSocketEvents are still null. Listener registration, the update task and removal
 * of the ".changes" persistence tree run asynchronously on the common ForkJoinPool.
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
import com.inet.plugin.DynamicExtensionManager;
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

import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * Declares hard dependencies on remotegui and htmlengine; theme, setupwizard and help are
 * optional, which is why registerExtension and registerHelp check for them before using their
 * classes.
 */
@PluginInfo(
        group = "system;administration",
        id = PluginStoreClientPlugin.PLUGIN_ID,
        version = "25.10.198",
        dependencies = "remotegui;htmlengine",
        optionalDependencies = "theme;setupwizard;help",
        icon = "com/inet/store/client/images/store_48.png",
        flags = "core",
        packages = "com.inet.store.client.internal;com.inet.store.client.shared")
public class PluginStoreClientPlugin implements ServerPlugin {

    /**
     * The plugin id
     */
    public static final String PLUGIN_ID = "pluginstore.client";

    /**
     * The messages for plugin store language resources.
     */
    public static final I18nMessages CLIENT_MSG =
            new I18nMessages("com.inet.store.client.ui.i18n.LanguageResources", PluginStoreClientPlugin.class);

    /**
     * The messages for setup wizard language resources.
     */
    public static final I18nMessages SETUP_CLIENT_MSG =
            new I18nMessages("com.inet.store.client.setup.i18n.ClientMessages", PluginStoreClientPlugin.class);

    /**
     * Created and registered in registerExtension; init later calls registerListeners on this same
     * instance from a background task.
     */
    private RegisterForUpdatesEvent webSocketEvents;

    /**
     * The store.js combined script built in registerExtension; init may append the public store
     * configuration script to it, so it must already exist when init runs.
     */
    private FileCombiner.CombinedFile storeJs;

    /**
     * Configuration key to define whether we want to include beta versions of plugins.
     */
    @Nonnull
    public static final ConfigKey KEY_STORE_BETAVERSION = new ConfigKey("store.betaversions", "" + Boolean.FALSE, Boolean.class);

    /**
     * Configuration key to define the update interval.
     */
    @Nonnull
    public static final ConfigKey KEY_STORE_UPDATEINTERVAL = new ConfigKey("store.updateinterval", "7", Integer.class);

    @Override
    public void registerHelp(HelpProviderContainer container) {
        // Adds the store help provider, tied to the configuration permission.
        container.add(new HelpProviderImpl("pluginstore", 9756, Permission.CONFIGURATION) {
        });
        // Everything below uses classes of the optional help plugin, so it is wrapped in an
        // Executable handed to runIfPluginLoaded for the help plugin id rather than called
        // directly.
        ServerPluginManager.getInstance().runIfPluginLoaded("help", () -> new Executable() {

            @SuppressWarnings("deprecation")
            @Override
            public void execute() {
                HelpPageContentProcessor.register(new ReleaseInformationProcessor());
                // Help resources and the init listener are registered here only in help center
                // mode; the help page itself is registered in both modes.
                if (ConfigurationManager.isHelpCenterMode()) {
                    ServerPluginManager instance = ServerPluginManager.getInstance();
                    HelpPluginSetup.registerResources(instance);
                    HelpPluginSetup.registerInitListener(instance);
                }
                HelpPluginSetup.registerHelpPage(DynamicExtensionManager.getInstance());
            }
        });
    }

    @Override
    public void init(ServerPluginManager spm) {
        // Public store mode adds one more script to the combined store.js built in
        // registerExtension, resolved against this plugin class.
        if (PluginConfigManager.getInstance().isPublicStore()) {
            storeJs.add(getClass(), "/com/inet/store/client/ui/js/publicstoreconfig.js");
        }
        // Runs on the common ForkJoinPool so init returns without waiting, and the listener
        // registration, update task start and cleanup below may still be in progress afterwards.
        ForkJoinPool.commonPool().execute(() -> {
            webSocketEvents.registerListeners();
            PluginConfigManager.getInstance().startUpdateTask();

            // A leftover ".changes" entry in persistence is removed together with its whole
            // subtree; when it does not exist nothing happens.
            PersistenceEntry persistenceEntry = Persistence.getInstance().resolve(".changes");
            if (persistenceEntry.exists()) {
                persistenceEntry.deleteTree();
            }
        });
        // Help service methods are offered only outside public store mode, and even then only when
        // the help plugin is loaded.
        if (!PluginConfigManager.getInstance().isPublicStore()) {
            spm.runIfPluginLoaded("help", () -> new Executable() {

                @SuppressWarnings("deprecation")
                @Override
                public void execute() {
                    HelpPluginSetup.registerServiceMethods(DynamicExtensionManager.getInstance());
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void registerExtension(ServerPluginManager spm) {
        ConfigurationManager.getInstance().addConfigurationMigrator(new UpdateIntervalMigrator());
        spm.register(NotificationGroup.class, new StoreNotificationGroup());
        spm.register(IModule.class, new StoreModule());
        // The servlet is registered first and filled afterwards; the service methods are added to
        // this same instance, so the registered servlet ends up holding all of them.
        StoreServlet pluginServlet = new StoreServlet();
        spm.register(PluginServlet.class, pluginServlet);
        // register all method handler
        pluginServlet.addServiceMethod(new InitializeStoreServiceMethod());
        pluginServlet.addServiceMethod(new LoadPluginsMethod());
        pluginServlet.addServiceMethod(new PluginIconMethod());
        pluginServlet.addServiceMethod(new LoadPluginDetailsMethod());
        pluginServlet.addServiceMethod(new PluginScreenshotMethod());
        pluginServlet.addServiceMethod(new PluginTeaserMethod());
        pluginServlet.addServiceMethod(new PrepareActionMethod());
        pluginServlet.addServiceMethod(new ExecuteActionServiceMethod());
        pluginServlet.addServiceMethod(new RestartServerMethod());
        pluginServlet.addServiceMethod(new SaveSettingsMethod());
        pluginServlet.addServiceMethod(new SideloadMethod());
        pluginServlet.addServiceMethod(new LoadSuggestionsMethod());
        pluginServlet.addServiceMethod(new ProductIconMethod());
        pluginServlet.addServiceMethod(new VendorIconMethod());
        pluginServlet.addServiceMethod(new StoreProductIconMethod());
        pluginServlet.addServiceMethod(new ChangelogServiceMethod());
        pluginServlet.addServiceMethod(new UpdateNowMethod());
        pluginServlet.addServiceMethod(new PluginHistoryMethod());

        // Kept in a field so init can register the listeners later.
        webSocketEvents = new RegisterForUpdatesEvent();
        spm.register(WebSocketEvent.class, webSocketEvents);

        //get and register the javascript files
        Class<? extends PluginStoreClientPlugin> pluginClass = getClass();
        // Kept in the storeJs field because init may append to it; the three scripts and the
        // client language resources are combined into one store.js for remotegui.
        storeJs = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
        storeJs.add(pluginClass, "/com/inet/store/client/ui/js/storemodel.js");
        storeJs.add(pluginClass, "/com/inet/store/client/ui/js/storecontroller.js");
        storeJs.add(pluginClass, "/com/inet/store/client/ui/js/storedirectives.js");
        storeJs.addMessages(new I18nMessages("com.inet.store.client.ui.i18n.LanguageResources", PluginStoreClientPlugin.class));
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "store.js", storeJs));

        // Store styles and sprite styles are combined into defaulttheme.css of remotegui.
        FileCombiner.CombinedFile storeCss = new FileCombiner.CombinedFile("text/css");
        storeCss.add(pluginClass, "/com/inet/store/client/ui/css/store.css");
        storeCss.add(pluginClass, "/com/inet/store/client/ui/css/store-sprites.css");
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 107, "defaulttheme.css", storeCss));

        // The plugin history page, served as pluginhistory.html through remotegui.
        FileCombiner.CombinedFile historyHtml = new FileCombiner.CombinedFile("text/html; charset=utf-8");
        historyHtml.add(getClass(), "/com/inet/store/client/ui/pluginhistory.html");
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 301, "pluginhistory.html", historyHtml));

        // The less sources are registered as theme resources only when the theme plugin is loaded;
        // without it the combined CSS above is all that is registered.
        if (spm.isPluginLoaded("theme")) {
            // theme plugin is available, so the less files can be sent directly
            spm.register(ThemeResource.class, new ThemeResource("remotegui", pluginClass.getResource("/com/inet/store/client/ui/css/store.less")));
            spm.register(ThemeResource.class, new ThemeResource("remotegui", pluginClass.getResource("/com/inet/store/client/ui/css/store-sprites.less")));
        }
        // The update setup step and the legacy activation info are added only when the setup
        // wizard is loaded and the pluginstore.server plugin is not.
        if (spm.isPluginLoaded("setupwizard") && !spm.isPluginLoaded("pluginstore.server")) {
            spm.register(SetupStep.class, new UpdatePluginSetupStep());
            spm.register(PluginActivationInformation.class, new LegacyPluginActivationInfo());
        }

        // register the setup wizard messages
        if (spm.isPluginLoaded("setupwizard")) {
            // A script holding only the setup wizard messages, contributed to setupWizardCore.js.
            FileCombiner.CombinedFile setupWizardJs = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
            setupWizardJs.addMessages(SETUP_CLIENT_MSG);
            spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "setupWizardCore.js", setupWizardJs));
        }

        //register help pages
        if (spm.isPluginLoaded("help")) {
            // Help resources are registered here whenever the help plugin is loaded, regardless of
            // help center mode.
            HelpPluginSetup.registerResources(spm);
        }

        // register download
        spm.register(ServiceMethod.class, new WebsiteDownloadHandler("reporting", "", true));
        // Together with the reporting handler above, one download service method per product id,
        // all built with the same empty string and true flag.
        spm.register(ServiceMethod.class, new WebsiteDownloadHandler("helpdesk", "", true));
        spm.register(ServiceMethod.class, new WebsiteDownloadHandler("pdfc", "", true));
        spm.register(ServiceMethod.class, new WebsiteDownloadHandler("cowork", "", true));
    }

    /**
     * Reset and restart both leave the registered extensions and the running update task
     * untouched.
     */
    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }
}
