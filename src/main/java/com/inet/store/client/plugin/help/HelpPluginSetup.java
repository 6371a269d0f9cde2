package com.inet.store.client.plugin.help;

import com.inet.cache.MemoryStoreMap;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.plugin.help.content.PluginStoreHelpPage;
import com.inet.store.client.plugin.help.handler.AvailableChangesVersions;
import com.inet.store.client.ui.handler.PluginIconMethod;
import com.inet.theme.server.ThemeResource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.function.Supplier;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * Setup for the help plugin. Creates and initializes:
 * <ul>
 * <li>VirtualHelpPage for plugin store</li>
 * <li>Several client service methods</li>
 * <li>Resources from this plugin</li>
 * </ul>
 */
public class HelpPluginSetup {

    /**
     * Stream handlers are kept per help page key, and each entry expires after 1000 * 60 * 30 ms,
     * which is 30 minutes. resetCaches clears this map together with the help page.
     */
    private static final MemoryStoreMap<String, URLStreamHandler> handlerCache = new MemoryStoreMap<>(1000 * 60 * 30, true);

    /**
     * A single page instance is shared by registerHelpPage and resetCaches, so a reset affects the
     * same object that was registered.
     */
    private final static PluginStoreHelpPage helpPage = new PluginStoreHelpPage();

    /**
     * Register client service methods for help
     * 
     * @param dynamicManager manager to access the servlets
     */
    public static void registerServiceMethods(DynamicExtensionManager dynamicManager)
    {
        // Only the servlet whose path spec is exactly "/help" is used. If none is registered, no
        // service methods are added and nothing fails.
        PluginServlet helpServlet =
                dynamicManager.get(PluginServlet.class).stream().filter(s -> "/help".equals(s.getPathSpec())).findFirst().orElse(null);
        // Service methods can only be added to an Angular application servlet. A plain
        // PluginServlet mounted at "/help" is left unchanged.
        if (helpServlet != null && AngularApplicationServlet.class.isAssignableFrom(helpServlet.getClass()))
        {
            ((AngularApplicationServlet)helpServlet).addServiceMethod(new AvailableChangesVersions());
            ((AngularApplicationServlet)helpServlet).addServiceMethod(new PluginIconMethod());
        }
    }

    /**
     * Register resources (css, js, ...) from this plugin
     * 
     * @param plugininfo plugin info to add the resources
     */
    public static void registerResources(ServerPluginManager plugininfo)
    {
        // All resource paths below are absolute and are resolved against the plugin class, not
        // this class.
        Class<?> pluginClass = PluginStoreClientPlugin.class;
        FileCombiner.CombinedFile js =
                new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");//$NON-NLS-1$
        js.add(pluginClass, "/com/inet/store/client/plugin/help/js/pluginstorehelpcontroller.js");//$NON-NLS-1$
        // The plugin's i18n messages are bundled into the same combined script, so the help
        // controller can read them on the client side.
        js.addMessages(ReleaseInformationProcessor.messages);
        // This appends the help controller to the "help.app.js" bundle of the "remotegui"
        // application.
        plugininfo.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "help.app.js", js));

        FileCombiner.CombinedFile css = new FileCombiner.CombinedFile("text/css");//$NON-NLS-1$
        css.add(pluginClass, "/com/inet/store/client/plugin/help/css/help.css");//$NON-NLS-1$
        plugininfo.register(CombinedFileDescription.class,
                new CombinedFileDescription("remotegui", 107, "defaulttheme.css", css));//$NON-NLS-1$ //$NON-NLS-2$

        // The print stylesheet is registered only when the "help" plugin is loaded. Without that
        // plugin, there is no "helpprinting" target to add to.
        plugininfo.runIfPluginLoaded("help", new Executable() {

            @Override
            public void execute()
            {
                FileCombiner.CombinedFile css = new FileCombiner.CombinedFile("text/css; charset=utf-8");//$NON-NLS-1$
                css.add(pluginClass, "/com/inet/store/client/plugin/help/css/print.css");//$NON-NLS-1$
                plugininfo.register(CombinedFileDescription.class,
                        new CombinedFileDescription("helpprinting", 200, "helpprinting.css", css));//$NON-NLS-1$ //$NON-NLS-2$
            }
        });

        // The LESS source is registered only when the "theme" plugin is loaded, because
        // ThemeResource comes from that plugin.
        plugininfo.runIfPluginLoaded("theme", new Executable() {

            @Override
            public void execute()
            {
                plugininfo.register(ThemeResource.class,
                        new ThemeResource("remotegui", pluginClass.getResource("/com/inet/store/client/plugin/help/css/help.less")));//$NON-NLS-1$ //$NON-NLS-2$
            }
        });
    }

    /**
     * Register a listener which registers the client service methods after the initialization has finished.
     * 
     * @param plugininfo the plugin info to add the listener
     */
    public static void registerInitListener(ServerPluginManager plugininfo)
    {
        // Servlets from other plugins may not exist yet at registration time. Waiting for
        // initFinished makes the "/help" servlet lookup see every registered servlet.
        plugininfo.register(ServerPluginManagerListener.class, new ServerPluginManagerListener() {

            /**
             * {@inheritDoc}
             */
            public void initFinished()
            {
                registerServiceMethods(DynamicExtensionManager.getInstance());
            }
        });
    }

    /**
     * Register the virtual help page {@link PluginStoreHelpPage}
     * 
     * @param pluginManager to add the help page into
     */
    public static void registerHelpPage(DynamicExtensionManager pluginManager)
    {
        pluginManager.register(VirtualHelpPage.class, helpPage);
    }

    /**
     * Reset all stored data: the help search, the help page and the cached stream handlers.
     * 
     */
    public static void resetCaches()
    {
        // This requires a HelpAdminBackdoor instance to be registered. The result is dereferenced
        // without a null check.
        HelpAdminBackdoor backdoor =
                ServerPluginManager.getInstance().getSingleInstance(HelpAdminBackdoor.class);
        // The order is search index first, then the page, then the cached handlers. Each step is
        // independent of the others.
        backdoor.resetSearch();
        helpPage.reset();
        handlerCache.clear();
    }

    /**
     * Creates the plugin url which is used in the help page, if it is required to request resources from the plugin
     * inside the help page (img, favicon, ...)
     * 
     * @param pageKey of the plugin
     * @param htmlProvider that provides the content of the plugin
     * @return the relevant plugin url
     */
    public static URL createUrl(final String pageKey, final Supplier<String> htmlProvider)
    {
        try
        {
            return new URL(new URL("file://"), pageKey, getStreamHandler(pageKey, htmlProvider));
        }
        catch (MalformedURLException e)
        {
            // A key that cannot form a URL yields null, so callers must handle a null result.
            return null;
        }
    }

    /**
     * Surround the plugin description with a html template and replace the placeholder in the template with the plugin
     * description
     * 
     * @param key of the help page
     * @param htmlProvider for the content of the package
     * @return a stream handler which delivers the plugin page with the inserted plugin content
     */
    private static URLStreamHandler getStreamHandler(final String key, final Supplier<String> htmlProvider)
    {
        // A cached handler is reused when one exists for this key. In that case, the htmlProvider
        // passed in this call is not used.
        URLStreamHandler streamHandler = handlerCache.get(key);
        if (streamHandler == null)
        {
            streamHandler = new URLStreamHandler() {

                @Override
                protected URLConnection openConnection(final URL u) throws IOException
                {
                    // Every call to openConnection returns a fresh connection. The template is
                    // parsed again on each read, so changes in the provider's content show up.
                    return new URLConnection(u) {

                        @Override
                        @SuppressWarnings("null")
                        public InputStream getInputStream() throws IOException
                        {
                            try
                            {
                                InputStream templateStream = HelpPluginSetup.class.getResourceAsStream("template/plugin-template.html");
                                // A null charset makes Jsoup detect the encoding from the stream
                                // or the document's meta tag.
                                Document htmlTemplate = Jsoup.parse(templateStream, null, "");
                                htmlTemplate.outputSettings().escapeMode(Entities.EscapeMode.extended);
                                // Output is forced to ASCII with extended entities, so every
                                // non-ASCII character becomes an entity. This keeps the
                                // platform-default getBytes() below from altering the text.
                                htmlTemplate.outputSettings().charset("ASCII");

                                Elements abbrs = htmlTemplate.getElementsByTag("abbr");
                                Element node = null;
                                for (Element element : abbrs)
                                {
                                    // This assumes each abbr has at least one child node. An empty
                                    // abbr throws here, and the catch block turns that into the
                                    // missing-template message.
                                    Node child = element.childNode(0);
                                    if (child.getClass().equals(TextNode.class))
                                    {
                                        // The placeholder is matched on trimmed text, so
                                        // surrounding whitespace in the template does not matter.
                                        if (((TextNode)child).text().trim().equals("PLUGIN-STORE-PLACEHOLDER"))
                                        {
                                            node = element;
                                            break;
                                        }
                                    }
                                }
                                if (node != null)
                                {
                                    // parseBodyFragment always wraps the fragment in a body
                                    // element, which makes get(0) safe.
                                    Document fragment = Jsoup.parseBodyFragment(htmlProvider.get());
                                    Elements body = fragment.getElementsByTag("body");
                                    List<Node> children = body.get(0).childNodes();
                                    Element parent = node.parent();
                                    // When the placeholder sits alone inside a paragraph, the
                                    // whole paragraph is replaced. Otherwise the inserted block
                                    // content would end up nested in a p element.
                                    if (parent != null && parent.nodeName().equals("p")) {
                                        node = parent;
                                        parent = parent.parent();
                                    }
                                    // If there is no parent, the placeholder stays in place and
                                    // the page is returned unchanged.
                                    if (parent != null)
                                    {
                                        // The content is inserted at the placeholder's position
                                        // among its sibling nodes, and then the placeholder is
                                        // removed. Doing it in this order keeps the insertion
                                        // index valid.
                                        parent.insertChildren(node.siblingIndex(), children);
                                        node.remove();
                                    }
                                    return new ByteArrayInputStream(htmlTemplate.html().getBytes());
                                }
                                // A template with no placeholder is treated as a failure, just
                                // like a missing or unreadable template.
                                throw new Exception("This should not ever happen.");
                            }
                            catch (Throwable e)
                            {
                                // Every failure, including a missing resource, a parse error or a
                                // missing placeholder, is reported as one localized client
                                // message. The original cause is not passed on.
                                throw new ClientMessageException(ReleaseInformationProcessor.messages.getMsg("pluginPageTemplate.missing"));
                            }
                        }

                        @Override
                        public void connect() throws IOException
                        {
                            // Nothing to do
                        }
                    };
                }
            };
        }
        return streamHandler;
    }

}
