/*
 * Builds the HTML changelog shown in the store for the store.changelog service call. When the
 * store offers a download newer than the running version, the changes document for the client's
 * locale is turned from Markdown into HTML. Otherwise the "current-changes" page of the help
 * plugin is parsed as HTML, its images are inlined, its headings are moved down one level, and a
 * heading with the application name and version is put in first. If neither source gives content,
 * a localized "not provided" message is returned.
 */
package com.inet.store.client.ui.handler;

import com.inet.classloader.LoaderUtils;
import com.inet.html.InetHtmlConfiguration;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.html.css.HTML;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.ImageInliner;
import com.inet.html.utils.Logger;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.markdown.MarkDown2Html;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.website.data.WebsiteDownloadResponseData;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.utils.Version;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.plugin.help.ReleaseInformationProcessor;
import com.inet.store.client.ui.data.ChangelogResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.text.Element;

public class ChangelogServiceMethod extends ServiceMethod<Void, ChangelogResponse> {

    @Override
    public String getMethodName() {
        return "store.changelog";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Chooses between the upcoming release's changes and the installed release's changes by
     * comparing the downloadable version with the running one.
     */
    public ChangelogResponse getChangelog(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void data)
            throws IOException {
        PluginConfigManager pluginConfig = PluginConfigManager.getInstance();
        final Version currentVersion = ApplicationDescription.get().getVersion();
        final WebsiteDownloadResponseData websiteDownloadResponseData = pluginConfig.getWebsiteDownload();
        // A null download record, or one whose version is not strictly higher, falls through to
        // the installed changelog from the help plugin.
        if (websiteDownloadResponseData != null && new Version(websiteDownloadResponseData.getVersion()).isHigherThan(currentVersion)) {
            String content = PluginConfigManager.getInstance().getChangesDocument(ClientLocale.getThreadLocale());
            if (!StringFunctions.isEmpty(content)) {
                // Release-information markers are expanded before conversion, so the inserted text
                // is converted to HTML as well.
                if (content.contains("RELEASE-INFORMATION")) {
                    content = ReleaseInformationProcessor.expandReleaseInformation(content);
                }
                // Hard breaks keep single line breaks from the Markdown source, and links open in
                // a new window.
                MarkDown2Html markdown2Html = new MarkDown2Html().hardbreak(true).blankTarget(true);
                return new ChangelogResponse(markdown2Html.convert(content));
            }
            // Reached when the newer release provides no changes text.
            return new ChangelogResponse(
                    PluginStoreClientPlugin.CLIENT_MSG.getMsg("store.details.changelog.notprovided"));
        } else {
            // Without the help plugin there is no page for the installed version, so the "not
            // provided" message is returned.
            if (ServerPluginManager.getInstance().isPluginLoaded("help")) {
                try {
                    HelpAdminBackdoor help = ServerPluginManager.getInstance().getSingleInstance(HelpAdminBackdoor.class);
                    var content = help.getHelpPageContent(ClientLocale.getThreadLocale(), "current-changes");
                    if (!StringFunctions.isEmpty(content)) {
                        // The resource URL of this class file ends in its package path plus
                        // ".class"; cutting that suffix leaves the root of the classpath entry,
                        // which is used as the base for resolving relative image paths.
                        final var defPath = getClass().getName().replace(".", "/") + ".class";
                        var classPath = LoaderUtils.getResource(defPath, this).toString();

                        classPath = classPath.substring(0, classPath.length() - defPath.length());
                        content = buildChangelogHtml(content, new URL(classPath));

                        return new ChangelogResponse(content);
                    }
                } catch (Throwable exc) {
                    // Any failure, including a malformed base URL or a missing help instance, is
                    // logged as a warning and leads to the "not provided" message.
                    LogManager.getConfigLogger().warn(exc);
                }
            }
            return new ChangelogResponse(
                    PluginStoreClientPlugin.CLIENT_MSG.getMsg("store.details.changelog.notprovided"));
        }
    }


    /**
     * Parses the given content and builds the html code for it
     *
     * @param content The content to parse.
     * @param basePath Optional base path for resolving images.
     * @return The results.
     */
    private String buildChangelogHtml(String content, @Nullable URL basePath) {
        // Parses with the browser configuration and ignores charset directives in the content,
        // since the input is already a Java string.
        InetHtmlDocument doc = new InetHtmlDocument();
        doc.setDocumentProperty(InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getBrowserConfig());
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        try {
            if (basePath !=null) {
                doc.putProperty("stream", basePath);
            }
            // A parse error is logged and processing goes on with whatever the document holds.
            doc.parse(new StringReader(content), 0);
        } catch (Exception ex) {
            Logger.error(ex);
        }

        // Images are inlined here, after parsing against the base path, so the returned HTML does
        // not depend on image paths the client cannot load.
        new ImageInliner().inlineImages(doc);

        final StringWriter sw = new StringWriter();
        Element body = ElementUtils.getBodyElement(doc);
        InetHtmlWriter ihw = new InetHtmlWriter(sw, body);
        ihw.setInlineMode(false);
        ihw.setStyleContainer(HTML.Tag.SPAN);
        // Only the body element is written, so head content from the help page is left out.
        ihw.setWriteSelectedElementOnly(true);
        try {
            ihw.write();
        } catch (Exception ex) {
            Logger.error(ex);
        }

        // The heading loop runs from 5 down to 1 so each heading moves only once: h5 becomes h6
        // first, then h4 becomes h5, and so on. Running upward would turn h1 into h2 and then
        // again into h3. The "level" CSS classes are shifted the same way, and anything at level 6
        // stays at 6.
        var result = sw.toString();
        // increase everything by 1, since the h1 is filled with the changelog header
        for (int i = 5; i > 0; i--) {
            // Update all h5/h4/h3/h2/h1 to h6,h5,h4,h3,h2
            result = result.replaceAll("(</?h|class=\"level)" + i, "$1" + Math.min(6, i + 1));
        }
        final var marker = "<div class=\"dokuwiki\">";
        int h1position = result.indexOf(marker);
        // The application heading goes right after the opening dokuwiki div, taking the h1 slot
        // freed by the shift. A marker at index 0 or a missing marker leaves the text unchanged,
        // and the one character right after the marker is not copied.
        if (h1position > 0) {
            final StringBuilder html = new StringBuilder();
            html.append(result.substring(0, h1position + marker.length()));

            html.append("<h1>");
            html.append(ApplicationDescription.get().getApplicationName() + " " + ApplicationDescription.get().getVersion());
            html.append("</h1>");

            html.append(result.substring(h1position + marker.length() + 1));

            result = html.toString();
        } else if(ServerPluginManager.DEBUG) {
            throw new IllegalArgumentException("The changelog structure is wrong. It requires the existence of the DokuWiki marker.");
        }

        return result;
    }

    @Override
    public Object invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object data)
            throws IOException {
        return getChangelog(request, response, (Void) data);
    }
}
