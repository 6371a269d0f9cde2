/*
 * Turns a help page's release-information marker into change-log content for the installed
 * plugins, either as HTML inside a parsed page or as markdown text. process finds each abbr marker
 * and empties its section. It then calls appendSection once per section, and each call continues
 * from the element the previous call returned. When the request path names a history version,
 * getRequestedVersion supplies it, and buildVersionSection limits migration and change-log text to
 * that version and newer. replaceReleaseInformation and appendChangelog do the markdown variant,
 * without version filtering.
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

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Page builder for help pages of plugins and change log.
 *
 */
public class PluginStoreHelpContentProcessor implements HelpPageContentProcessor
{

    /**
     * Shared by all calls of appendSection, which registers it on each new MarkDown2Html converter
     * it creates.
     */
    private static final VersionMarkerExtension changelogExtension = new VersionMarkerExtension();

    /**
     * Message bundle for headlines and labels; the plugin and category page classes in the content
     * package read it as well.
     */
    public static final I18nMessages messages = new I18nMessages( "com.inet.store.client.plugin.help.i18n.Language", PluginStoreHelpContentProcessor.class );

    /**
     * {@inheritDoc}
     */
    @Override
    public void process( @Nonnull String selectedHelpPageKey, @Nonnull Document doc, @Nonnull List<HelpPage> bookMarks, @Nonnull Locale locale )
    {
        Elements elems = doc.getElementsByTag( "abbr" );
        String inetstoreId = ApplicationDescription.get().getStoreProductId();
        for( Element elem : elems )
        {
            // Exact, case-sensitive match on the whole text. The abbr must sit in an element whose
            // parent is the section to be replaced; otherwise the marker is left as it is.
            if( elem.text().equals( "RELEASE-INFORMATION" ) )
            {
                Element heading = elem.parent();
                if( heading != null )
                {
                    Element sectionElement = heading.parent();
                    if( sectionElement != null )
                    {
                        // Read before the page is changed. Null means the full logs are shown; a
                        // version means only entries from that version upward.
                        Version requestedVersion = getRequestedVersion();
                        // Removes the whole content of the section, including the element that
                        // held the marker. Generated content is placed after the section as
                        // siblings, not inside it.
                        sectionElement.children().remove();
                        Element title = sectionElement.previousElementSibling();
                        // remove the preceding h1 headline
                        if( title != null )
                        {
                            if( "h1".equals( title.tagName() ) )
                            {
                                title.remove();
                            }
                        }
                        try (Scope scope = ClientLocale.scope( locale ))
                        {
                            Set<PluginMergedDetails> sorted = ReleaseNotesUtils.getInstalledAndSortedPluginDescriptions();
                            Element lastElement = sectionElement;
                            // First section, the general log: only the store product itself and
                            // the id inetcore return text. Every other plugin yields null, and
                            // appendSection skips it.
                            lastElement = appendSection( lastElement, sorted, ( details ) ->
                            {
                                String id = details.getId();
                                if( inetstoreId.equals( id ) || "inetcore".equals( id ) )
                                {
                                    return details.getGeneralLog();
                                }
                                return null;
                            }, messages.getMsg( "changelog.information" ) );
                            // Without a version in the URL, the whole migration and change logs
                            // are shown. With one, each plugin's text is rebuilt per version by
                            // buildVersionSection.
                            if( requestedVersion == null )
                            {
                                lastElement = appendSection( lastElement, sorted, ( details ) -> details.getMigration(),
                                                             messages.getMsg( "changelog.migration" ) );

                                lastElement = appendSection( lastElement, sorted, ( details ) -> details.getChangelog(),
                                                             messages.getMsg( "changelog.plugins" ) );
                            }
                            else
                            {
                                lastElement = appendSection( lastElement, sorted, ( details ) ->
                                {
                                    return buildVersionSection( requestedVersion, details.getChanges(), ( v ) -> details.getMigration( v ),
                                                                ( version ) -> messages.getMsg( "changelog.migration.version", version.toString() ) );
                                }, messages.getMsg( "changelog.migration" ) );
                                lastElement = appendSection( lastElement, sorted, ( details ) ->
                                {
                                    return buildVersionSection( requestedVersion, details.getChanges(), ( v ) -> details.getChangelog( v ),
                                                                ( version ) -> messages.getMsg( "changelog.plugins.version", version.toString() ) );
                                }, messages.getMsg( "changelog.plugins" ) );
                            }
                            // For a non-public store, an empty div with this ng-controller is
                            // appended inside the last generated element, or inside the section
                            // when nothing was generated.
                            if( !PluginConfigManager.getInstance().isPublicStore() )
                            {
                                Element anchor = new Element( "div" );
                                anchor.attr( "ng-controller", "controllerHelpHistoryWrapper" );
                                lastElement.appendChild( anchor );
                            }
                        }
                        // The emptied anchor is dropped when nothing was written into it, so no
                        // empty block remains; it stays when it holds the history wrapper.
                        if( !sectionElement.hasText() && sectionElement.childrenSize() == 0 )
                        {
                            sectionElement.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the path segment after the first "history/" in the request URI or, when there is no
     * current request, in the session attribute helpContentKeyExtension. For example
     * ".../history/2.5/changes" yields Version "2.5". A path without "history/", or no request and
     * no session, yields null.
     */
    @Nullable
    private Version getRequestedVersion()
    {
        Version version = null;

        HttpServletRequest request = SessionStore.getHttpServletRequest();
        String url = "";
        if( request != null )
        {
            url = request.getRequestURI();
        }
        else
        {
            HttpSession session = SessionStore.getHttpSession();
            if( session == null )
            {
                return version;
            }
            Object help_url = session.getAttribute( "helpContentKeyExtension" );
            if( help_url != null )
            {
                url = help_url.toString();
            }
        }

        if( !StringFunctions.isEmpty( url ) )
        {
            String[] result = url.split( "history/", 2 );
            if( result.length == 2 )
            {
                // Only the text up to the next slash is used, so a path ending in "history/2.5"
                // with no trailing slash also gives "2.5".
                String ver = result[1].split( "/", 2 )[0];
                version = new Version( ver );
            }
        }
        return version;
    }

    /**
     * Inserts an h1 with the title after lastElement. Then, for each plugin in set order whose
     * func result is not empty, it inserts that markdown converted to HTML. Returns the last
     * inserted element so the next section follows it, or lastElement unchanged when nothing was
     * added.
     */
    private Element appendSection( Element lastElement, Set<PluginMergedDetails> sorted, Function<PluginMergedDetails, String> func, String title )
    {
        Element insertAfter = lastElement;
        Element headline = null;
        if( !StringFunctions.isEmpty( title ) )
        {
            headline = new Element( "h1" );
            headline.text( title );
            // Anchor id from the title: lowercased, with each character outside a-z and 0-9
            // replaced by a dash, e.g. "Migration Guide" becomes "migration-guide".
            headline.id( title.toLowerCase().replaceAll( "[^a-z0-9]", "-" ) );
            lastElement.after( headline );
            insertAfter = headline;
        }
        MarkDown2Html mdConverter = new MarkDown2Html().hardbreak( true ).blankTarget( true );
        mdConverter.extension( changelogExtension );
        boolean hasContent = false;
        String inetstoreId = ApplicationDescription.get().getStoreProductId();
        for( PluginMergedDetails details : sorted )
        {
            String changelog = func.apply( details );
            if( !StringFunctions.isEmpty( changelog ) )
            {
                String changelogHtml = mdConverter.convert( changelog.trim() );
                hasContent = true;

                // add the headline with the plugin name
                String levelClass = "level1 changelog";
                // The store product's own text goes directly under the h1 in a level1 block. Every
                // other plugin gets an h2 with its name and a level2 block.
                if( !inetstoreId.equals( details.getId() ) )
                {
                    // this is the headline with name of changelog
                    Element h2 = new Element( "h2" );
                    h2.text( details.getName() );
                    h2.id( details.getName().toLowerCase().replaceAll( "[^a-z0-9]", "-" ) );
                    insertAfter.after( h2 );
                    insertAfter = h2;
                    levelClass = "level2 changelog";
                }
                Element div = new Element( "div" ).addClass( levelClass );
                div.html( changelogHtml );
                insertAfter.after( div );
                insertAfter = div;
            }
        }
        // A section for which func returned nothing for every plugin leaves no trace, and the
        // caller continues from the original element.
        if( !hasContent && headline != null )
        {
            // remove headline if no content was added
            headline.remove();
            return lastElement;
        }
        return insertAfter;
    }

    /**
     * Replace the placeholder in a markdown producer txt file.
     * 
     * @param content the original content is a markdown text
     * @return the new content;
     */
    public static String replaceReleaseInformation( String content )
    {
        // Builds markdown in two parts: a "#" migration heading followed by each plugin's
        // migration text, then a "#" change-log heading followed by each change log. A heading is
        // added only when its part has text.
        Set<PluginMergedDetails> sorted = ReleaseNotesUtils.getInstalledAndSortedPluginDescriptions();
        // migration log
        StringBuilder migration = new StringBuilder();
        appendChangelog( migration, sorted, ( details ) -> details.getMigration() );
        if( migration.length() > 0 )
        {
            migration.insert( 0, "# " + messages.getMsg( "changelog.migration" ) + "\n" );
        }
        // change log
        StringBuilder changelog = new StringBuilder();
        appendChangelog( changelog, sorted, ( details ) -> details.getChangelog() );

        if( changelog.length() > 0 )
        {
            changelog.insert( 0, "# " + messages.getMsg( "changelog.plugins" ) + "\n" );
        }

        // String.replace swaps every occurrence of the marker; when neither part has text, the
        // marker becomes an empty string.
        return content.replace( "RELEASE-INFORMATION", migration.toString() + changelog.toString() );
    }

    /**
     * For each plugin with a non-empty result, appends a "##" line with the plugin name (left out
     * for the store product), then the text, each ended by a newline.
     */
    private static void appendChangelog( StringBuilder result, Set<PluginMergedDetails> sorted, Function<PluginMergedDetails, String> func )
    {
        for( PluginMergedDetails details : sorted )
        {
            String log = func.apply( details );
            if( !StringFunctions.isEmpty( log ) )
            {
                String inetstoreId = ApplicationDescription.get().getStoreProductId();
                if( !inetstoreId.equals( details.getId() ) )
                {
                    result.append( "## " );
                    result.append( details.getName() );
                    result.append( "\n" );
                }
                result.append( log );
                result.append( "\n" );
            }
        }
    }

    /**
     * Produces text for one plugin from the versions at or above minVersion, newest first. Each
     * non-empty value goes on its own lines, and a bracketed headline from headlineFunc is written
     * whenever the major.minor group changes.
     */
    private String buildVersionSection( @Nonnull Version minVersion, Collection<String> versions, Function<Version, String> valueFunc,
                                        Function<Version, String> headlineFunc )
    {
        // Every string is parsed as a Version, and those below minVersion by isHigherOrEquals are
        // dropped.
        List<Version> sorted = versions.stream().map( ( v ) -> new Version( v ) ).filter( ( v ) -> v.isHigherOrEquals( minVersion ) ).collect( Collectors.toList() );
        // The comparison is reversed for descending order, so the newest version comes first.
        sorted.sort( ( v1, v2 ) -> v2.compareTo( v1 ) );
        StringBuilder result = new StringBuilder();
        Version currentMajorMinor = null;
        for( Version version : sorted )
        {
            Version majorMinor = PluginMergedDetails.getMajorMinorVersion( version.toString() );
            String value = valueFunc.apply( version );
            if( !StringFunctions.isEmpty( value ) )
            {
                // Example: if getMajorMinorVersion maps 3.1.2 and 3.1.0 to one group and 3.0.5 to
                // another, a headline is written before 3.1.2 and another before 3.0.5. A version
                // whose value is empty opens no headline.
                if( currentMajorMinor == null || majorMinor.compareTo( currentMajorMinor ) != 0 )
                {
                    currentMajorMinor = majorMinor;
                    result.append( "[" );
                    result.append( headlineFunc.apply( majorMinor ) );
                    result.append( "]" );
                }
                result.append( "\n" );
                result.append( value );
                result.append( "\n" );
            }
        }
        // Empty when no version has a value, and appendSection then skips the plugin.
        return result.toString();
    }

}
