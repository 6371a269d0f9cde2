/*
 * Fills the RELEASE-INFORMATION placeholder with the migration notes and changelogs of installed
 * plugins. process rewrites a parsed help page with HTML sections, while insertReleaseNotes
 * replaces the placeholder in raw markdown text. Both emit the migration section before the
 * changelog section and skip plugins whose text is empty.
 */
package com.inet.store.client.server;

import com.inet.help.api.HelpPageContentProcessor;
import com.inet.lib.markdown.MarkDown2Html;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.help.HelpPage;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.internal.ReleaseNotesUtils;
import com.inet.store.client.shared.PluginMergedDetails;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Add the migration notes and changelogs of the installed plugins to help pages with the RELEASE-INFORMATION placeholder.
 */
public class ReleaseNotesProcessor implements HelpPageContentProcessor {

    @Override
    public void process(@Nonnull String helpKey, @Nonnull Document helpPage, @Nonnull List<HelpPage> pages, @Nonnull Locale locale) {
        // Each abbr element whose text is exactly the placeholder triggers a full render with a
        // fresh plugin list.
        for (Element abbr : helpPage.getElementsByTag("abbr")) {
            if (abbr.text().equals("RELEASE-INFORMATION")) {
                Element container = abbr.parent();
                if (container != null) {
                    Element parent = container.parent();
                    if (parent != null) {
                        // Clears the grandparent, including the placeholder itself. The sections
                        // are then inserted after the grandparent as following siblings, not
                        // inside it.
                        parent.children().remove();
                        Set<PluginMergedDetails> installedPlugins = ReleaseNotesUtils.getInstalledAndSortedPluginDescriptions(); 
                        // Returns the last element it inserted, or the grandparent if it inserted
                        // nothing, so the changelog section is chained directly after the
                        // migration section.
                        container = renderSection(parent, installedPlugins, (p) -> p.getMigration(), PluginConfigManager.MSG.getMsg("changelog.migration"));
                        container = renderSection(container, installedPlugins, (p) -> p.getChangelog(), PluginConfigManager.MSG.getMsg("changelog.plugins")); 
                    }
                }
            }
        }
    }

    /**
     * Inserts an h1 and, for each plugin with content, an h2 and a div as following siblings of
     * container. It returns the last inserted element so the caller can append after it.
     */
    private Element renderSection(Element container, Set<PluginMergedDetails> plugins, Function<PluginMergedDetails, String> getContent, String headline) {
        Element start = container;
        Element header = new Element("h1");
        header.text(headline);
        // Builds the anchor id, for example "Migration Notes" becomes "migration-notes"; any
        // character outside a-z and 0-9, including non-ASCII letters, becomes "-".
        header.id(headline.toLowerCase().replaceAll("[^a-z0-9]", "-"));
        container.after(header);
        container = header;
        MarkDown2Html html = new MarkDown2Html().hardbreak(true).blankTarget(true);
        boolean processed = false;
        for (PluginMergedDetails details : plugins) {
            String content = getContent.apply(details);
            if (StringFunctions.isEmpty(content)) {
                continue;
            }
            // convert markdown to html
            content = html.convert(content.trim());
            processed = true;
            // add header for release notes of this plugin
            header = new Element("h2");
            header.text(details.getName());
            header.id(details.getName().toLowerCase().replaceAll("[^a-z0-9]", "-"));
            container.after(header);
            container = header;
            // add content
            container = new Element("div").addClass("level2 changelog");
            container.html(content);
            header.after(container);
        }
        // When no plugin had content, header still points to the h1, because no h2 was created.
        // The h1 is removed and the untouched start is returned.
        if (!processed) {
            header.remove();
            return start;
        }
        return container;
    }

    /**
     * Insert the changelog information into the given content.
     * 
     * @param content the content of the page
     * @return the new content
     */
    public static String insertReleaseNotes(String content) {
        // Markdown variant, used where the page is still text rather than a parsed document.
        Set<PluginMergedDetails> installedPlugins = ReleaseNotesUtils.getInstalledAndSortedPluginDescriptions();
        StringBuilder migrations = new StringBuilder();
        appendChangelog(migrations, installedPlugins, (p) -> p.getMigration());
        if (migrations.length() > 0) {
            // The h1 heading is prepended only when at least one plugin contributed text.
            migrations.insert(0, "# " + PluginConfigManager.MSG.getMsg("changelog.migration") + '\n');
        }
        StringBuilder changelogs = new StringBuilder();
        appendChangelog(changelogs, installedPlugins, (p) -> p.getChangelog());
        if (changelogs.length() > 0) {
            changelogs.insert(0, "# " + PluginConfigManager.MSG.getMsg("changelog.plugins") + '\n');
        }
        // Every occurrence is replaced. If neither section has content, the placeholder becomes an
        // empty string.
        return content.replace("RELEASE-INFORMATION", migrations.toString() + changelogs.toString());
    }

    private static void appendChangelog(StringBuilder sb, Set<PluginMergedDetails> installedPlugins,
            Function<PluginMergedDetails, String> getContent) {
        for (PluginMergedDetails details : installedPlugins) {
            String changeLog = getContent.apply(details);
            if (StringFunctions.isEmpty(changeLog)) {
                continue;
            }
            // Each plugin is emitted as a "## name" line followed by its raw text, unconverted.
            sb.append("## ").append(details.getName()).append('\n');
            sb.append(changeLog).append('\n');
        }
    }
}
