/*
 * Replaces a RELEASE-INFORMATION placeholder in a help page with changelog sections built from the
 * installed plugin details, converting each entry from markdown to HTML. process finds the
 * placeholder, empties its enclosing section and appends the general log, migration notes and
 * plugin changelog as siblings after it, threading the last inserted element through appendSection
 * so the sections keep their order. When the current request or session names a
 * "history/<version>" path, only entries at or above that version are shown, grouped under
 * bracketed version markers that VersionMarkerExtension renders as spans. expandReleaseInformation
 * does a similar replacement on raw markdown text instead of a parsed document.
 */
package com.inet.store.client.plugin.help;

import com.inet.classloader.I18nMessages;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.markdown.MarkDown2Html;
import com.inet.lib.util.Scope;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.help.HelpPage;
import com.inet.shared.utils.Version;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.internal.ReleaseNotesUtils;
import com.inet.store.client.shared.PluginMergedDetails;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Use the update informations of the server to replace the {@code RELEASE-INFORMATION} tag with actual release
 * informations
 */
public class ReleaseInformationProcessor implements HelpPageContentProcessor {

    /**
     * One shared extension instance, registered on every converter that appendSection creates.
     */
    private static final VersionMarkerExtension versionMarkerExtension = new VersionMarkerExtension();

    /** To get messages */
    public static final I18nMessages messages =
            new I18nMessages("com.inet.store.client.plugin.help.i18n.Language", ReleaseInformationProcessor.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(@Nonnull String key, @Nonnull Document htmlPage, @Nonnull List<HelpPage> sharedPages,
                        @Nonnull Locale locale)
    {
        Elements abbrElements = htmlPage.getElementsByTag("abbr");

        // Captured for the lambda below: the general log is taken only from the product itself or
        // from the plugin with id "inetcore"; all other plugins give null and are skipped.
        String inetstoreId = ApplicationDescription.get().getStoreProductId();
        for (Iterator<Element> iterator = abbrElements.iterator(); iterator.hasNext();)
        {
            Element element = iterator.next();
            if (element.text().equals("RELEASE-INFORMATION"))
            {
                // The expected nesting is section > heading > abbr, so the section to replace is
                // the abbr's grandparent; any other nesting with a missing parent is silently
                // skipped.
                Element heading = element.parent();
                if (heading != null)
                {
                    Element sectionElement = heading.parent();
                    if (sectionElement != null)
                    {
                        // Resolved before the page is changed; null means the full, unversioned
                        // changelog is shown.
                        Version forSpecificRelease = currentRequestVersion();
                        // Remove <h2><abbr>RELEASE-INFORMATION</abbr></h2>
                        sectionElement.children().remove();
                        // Remove a preceding <h1> headline
                        Element sibling = sectionElement.previousElementSibling();
                        if (sibling != null && "h1".equals(sibling.tagName()))
                        {
                            sibling.remove();
                        }
                        // The page's locale is put in scope for the message and plugin-description
                        // lookups below, and the scope is closed when the block ends.
                        try (
                                Scope scope = ClientLocale.scope(locale);)
                        {
                            Set<PluginMergedDetails> infos = ReleaseNotesUtils.getInstalledAndSortedPluginDescriptions();
                            Element lastElement = sectionElement;
                            // Each appendSection call returns the element after which the next
                            // section goes; it returns its input unchanged when it added nothing,
                            // so empty sections leave no gap.
                            lastElement = appendSection(lastElement, infos, (info) -> {
                                String id = info.getId();
                                if (inetstoreId.equals(id) || "inetcore".equals(id))
                                {
                                    return info.getGeneralLog();
                                }
                                else
                                {
                                    return null;
                                }
                            }, messages.getMsg("changelog.information"));
                            // No version in the request: use the complete migration and changelog
                            // texts of each plugin.
                            if (forSpecificRelease == null)
                            {
                                lastElement = appendSection(lastElement, infos, (info) -> info.getMigration(),
                                        messages.getMsg("changelog.migration"));
                                lastElement = appendSection(lastElement, infos, (info) -> info.getChangelog(),
                                        messages.getMsg("changelog.plugins"));
                            }
                            else
                            {
                                // With a version, each plugin's text is rebuilt from its
                                // per-version entries, keeping only those at or above the
                                // requested release.
                                lastElement = appendSection(lastElement, infos,
                                        (info) -> buildVersionedChangelog(forSpecificRelease, info.getChanges(),
                                                (v) -> info.getMigration(v),
                                                (v) -> messages.getMsg("changelog.migration.version", v.toString())),
                                        messages.getMsg("changelog.migration"));
                                lastElement = appendSection(lastElement, infos,
                                        (info) -> buildVersionedChangelog(forSpecificRelease, info.getChanges(),
                                                (v) -> info.getChangelog(v),
                                                (v) -> messages.getMsg("changelog.plugins.version", v.toString())),
                                        messages.getMsg("changelog.plugins"));
                            }
                            // Outside the public store a history browser controller is added
                            // inside the last element, which is the cleared section itself if no
                            // section was added.
                            if (!PluginConfigManager.getInstance().isPublicStore())
                            {
                                Element component = new Element("div");
                                component.attr("ng-controller", "controllerHelpHistoryWrapper");
                                lastElement.appendChild(component);
                            }
                        }
                        // If no content was added inside the cleared element, the empty element is
                        // removed, unless it holds the history browser controller. Sections appended
                        // as siblings stay in place.
                        if (!sectionElement.hasText() && sectionElement.childrenSize() == 0)
                        {
                            sectionElement.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks first at the request URI and, only if there is no request, at the session attribute
     * "helpContentKeyExtension"; with neither a request nor a session it returns null.
     */
    private @Nullable Version currentRequestVersion()
    {
        Version forSpecificRelease = null;

        HttpServletRequest request = SessionStore.getHttpServletRequest();
        // Empty by default so that a missing session attribute ends in a null result.
        String helpContentKey = "";
        if (request != null) {
            helpContentKey = request.getRequestURI();
        } else {
            HttpSession session = SessionStore.getHttpSession();
            if (session == null) {
                return forSpecificRelease;
            }
            Object helpContentKeyExtension = session.getAttribute("helpContentKeyExtension");
            if (helpContentKeyExtension != null) {
                helpContentKey = helpContentKeyExtension.toString();
            }
        }
        if(!StringFunctions.isEmpty(helpContentKey))
        {
            // Example: "/help/history/23.4/page" splits into "/help/" and "23.4/page", and the
            // part before the next slash gives the version "23.4". Without "history/" there is one
            // part and the result stays null.
            String[] split = helpContentKey.split("history/", 2);
            if (split.length == 2)
            {
                String version = split[1].split("/", 2)[0];
                forSpecificRelease = new Version(version);
            }
        }
        return forSpecificRelease;
    }

    /**
     * Inserts an optional h1 header and then one div per plugin with non-empty content, each
     * placed after the previous one, and returns the last inserted element.
     */
    private Element appendSection(Element currentElement, Set<PluginMergedDetails> sortedPlugins,
                                  Function<PluginMergedDetails, String> contentProvider, String header)
    {
        Element insertAfter = currentElement;
        Element sectionHeader = null;
        if (!StringFunctions.isEmpty(header))
        {
            sectionHeader = new Element("h1");
            sectionHeader.text(header);
            // The id is the lowercased header with each character outside a-z and 0-9 turned into
            // a dash, e.g. "Migration Notes" becomes "migration-notes".
            sectionHeader.id(header.toLowerCase().replaceAll("[^a-z0-9]", "-"));
            currentElement.after(sectionHeader);
            insertAfter = sectionHeader;
        }

        // A new converter per section, with hard line breaks and links opening in a new target.
        MarkDown2Html markDown = new MarkDown2Html().hardbreak(true).blankTarget(true);
        markDown.extension(versionMarkerExtension);
        boolean hasContent = false;
        String inetstoreId = ApplicationDescription.get().getStoreProductId();

        // Output order follows the iteration order of the given set.
        for (PluginMergedDetails plugininfo : sortedPlugins)
        {
            String content = contentProvider.apply(plugininfo);
            if (StringFunctions.isEmpty(content))
            {
                continue;
            }

            // Trimming means a leading version marker starts at the very beginning of the text,
            // where VersionMarkerExtension accepts it without a preceding line break.
            content = markDown.convert(content.trim());
            hasContent = true;
            String outerDivClass = "level1 changelog";

            // Plugins other than the product itself get their own headline
            if (!inetstoreId.equals(plugininfo.getId()))
            {
                Element header2 = new Element("h2");
                header2.text(plugininfo.getName());
                header2.id(plugininfo.getName().toLowerCase().replaceAll("[^a-z0-9]", "-"));
                insertAfter.after(header2);
                insertAfter = header2;

                outerDivClass = "level2 changelog";
            }

            Element div = new Element("div").addClass(outerDivClass);
            div.html(content);

            insertAfter.after(div);
            insertAfter = div;
        }
        // When no plugin had content, the header just inserted is taken out again and the caller's
        // element is returned.
        if (!hasContent)
        {
            if (sectionHeader != null)
            {
                sectionHeader.remove();
            }
            return currentElement;
        }
        return insertAfter;
    }


    /**
     * Expand all release information version in the markdown content
     * 
     * @param html the content of the help page
     * @return the content with the expanded content
     */
    public static String expandReleaseInformation(String html)
    {
        // Works on markdown text: migration notes and changelog each get a "#" heading only if not
        // empty, and plugins other than the product get a "##" heading.
        Set<PluginMergedDetails> plugininfos = ReleaseNotesUtils.getInstalledAndSortedPluginDescriptions();
        StringBuilder migrationSb = new StringBuilder();
        appendChangelog(migrationSb, plugininfos, PluginMergedDetails::getMigration);
        if (migrationSb.length() > 0)
        {
            migrationSb.insert(0, "# " + messages.getMsg("changelog.migration") + "\n");
        }
        StringBuilder changelogSb = new StringBuilder();
        appendChangelog(changelogSb, plugininfos, PluginMergedDetails::getChangelog);
        if (changelogSb.length() > 0)
        {
            changelogSb.insert(0, "# " + messages.getMsg("changelog.plugins") + "\n");
        }
        // String.replace replaces every occurrence of the placeholder, and with an empty text if
        // there is no content at all.
        return html.replace("RELEASE-INFORMATION", migrationSb.toString() + changelogSb.toString());
    }

    /**
     * Appends each plugin's non-empty content followed by a newline, prefixed with a "##" name
     * line for plugins other than the product.
     */
    private static void appendChangelog(StringBuilder sb, Set<PluginMergedDetails> merges,
                                        Function<PluginMergedDetails, String> contentProvider)
    {
        for (PluginMergedDetails plugininfo : merges)
        {
            String content = contentProvider.apply(plugininfo);
            if (StringFunctions.isEmpty(content))
            {
                continue;
            }
            if (!ApplicationDescription.get().getStoreProductId().equals(plugininfo.getId()))
            {
                sb.append("## ");
                sb.append(plugininfo.getName());
                sb.append("\n");
            }
            sb.append(content);
            sb.append("\n");
        }
    }

    /**
     * Returns markdown where each version entry is on its own lines and a bracketed header appears
     * whenever the major/minor value changes, newest first.
     */
    private String buildVersionedChangelog(@Nonnull Version releaseVersion, Collection<String> changes,
                                           Function<Version, String> fChangelog, Function<Version, String> fHeader)
    {
        // filter history
        List<Version> relevantVersions =
                changes.stream().map(Version::new).filter((v) -> v.isHigherOrEquals(releaseVersion)).collect(Collectors.toList());
        // sort history
        relevantVersions.sort((Version o1, Version o2) -> o2.compareTo(o1));

        // collect full content
        StringBuilder result = new StringBuilder();
        // Tracks the group of the last written entry, so consecutive versions with the same
        // major/minor value share one header.
        Version lastMajorMinor = null;
        for (Version v : relevantVersions)
        {
            Version currentMajorMinor = PluginMergedDetails.getMajorMinorVersion(v.toString());
            String changelogPart = fChangelog.apply(v);
            if (!StringFunctions.isEmpty(changelogPart))
            {
                // Versions without text write nothing and do not change the current group, so a
                // group never gets a header without an entry.
                if (lastMajorMinor == null || currentMajorMinor.compareTo(lastMajorMinor) != 0)
                {
                    lastMajorMinor = currentMajorMinor;
                    result.append("[");
                    result.append(fHeader.apply(currentMajorMinor));
                    result.append("]");
                }
                // The newline ends the bracketed header line, since the version marker is only
                // recognized when the closing bracket is followed by a line break or the end of
                // the text.
                result.append("\n");
                result.append(changelogPart);
                result.append("\n");
            }
        }
        return result.toString();
    }
}
