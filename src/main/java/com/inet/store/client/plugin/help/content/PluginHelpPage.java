/*
 * Produces the help page for a single plugin, keyed by its id, and builds its HTML document lazily
 * on the first resource request. The document holds a header with the encoded name, a status badge
 * and a store link with the plugin icon, followed by a hint. After that come the plugin's Markdown
 * description and, when available, the migration notes and changelog from PluginHistoryMethod. The
 * result is cached per instance. The availability state is read once in the constructor, and
 * getSpecificHelpPage creates a fresh instance that reads it again.
 */
package com.inet.store.client.plugin.help.content;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigurationManager;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.lib.markdown.MarkDown2Html;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.website.WellKnownWebsites;
import com.inet.store.client.plugin.help.HelpPluginSetup;
import com.inet.store.client.plugin.help.ReleaseInformationProcessor;
import com.inet.store.client.shared.AvailableState;
import com.inet.store.client.shared.PluginMergedDetails;
import com.inet.store.client.ui.data.PluginHistoryResponse;
import com.inet.store.client.ui.handler.PluginHistoryMethod;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a dynamic help page for plugins, that are in the Plugin Store.
 */
@JsonData
public class PluginHelpPage extends VirtualHelpPage
{
    private PluginMergedDetails plugin;

    /**
     * Cached HTML, filled on the first call of getPluginHelpPage and never rebuilt in this
     * instance.
     */
    private String pluginPageDocument;

    /**
     * Captured at construction, so later state changes show only in a new instance.
     */
    private AvailableState availableState;

    /**
     * Creates a new instance for the given plugin.
     * 
     * @param plugin the plugin to create a help page for
     */
    public PluginHelpPage( PluginMergedDetails plugin )
    {
        this.plugin = plugin;
        this.availableState = plugin.getAvailableState();
    }

    @Override
    public @Nonnull String getExtensionName()
    {
        return getKey();
    }

    /**
     * Returns the key for the given plugin.
     * 
     * @param plugin the plugin to get the key for
     * @return the key of the given plugin
     */
    public static @Nonnull String getPluginKey( PluginMergedDetails plugin )
    {
        // Static so PluginCategoryHelpPage can build links that match this page's key. A plugin id
        // p gives pluginstore.page.p.
        return "pluginstore.page." + plugin.getId();
    }

    @Override
    public @Nonnull String getKey()
    {
        return getPluginKey( plugin );
    }

    @Override
    public @Nonnull String getTitle()
    {
        return plugin.getName();
    }

    @Override
    public String getUrl()
    {
        return getKey();
    }

    @Override
    public String getPageKeyForUrl( String url, Locale locale )
    {
        // Strips one leading slash, so both "/key" and "key" resolve to this page.
        if( url.startsWith( "/" ) )
        {
            url = url.substring( 1 );
        }
        return url.equals( getKey() ) ? getKey() : null;
    }

    @Override
    public boolean isKeyFromPage( @Nonnull String key, Locale locale )
    {
        return getKey().equals( key );
    }

    @Override
    public URL getResourceForName( String name )
    {
        return getKey().equals( name ) ? HelpPluginSetup.createUrl( name, this::getPluginHelpPage ) : null;
    }

    /**
     * Creates the help document for this plugin on first use and returns it.
     * 
     * @return the HTML document with the details of this plugin
     */
    private String getPluginHelpPage()
    {
        if( pluginPageDocument == null )
        {
            StringBuilder doc = new StringBuilder();

            doc.append( "<h1 class=\"header\">" );
            doc.append( "<span class=\"title\">" );
            doc.append( uiEncoded( plugin.getName() ) );
            doc.append( "</span>" );

            doc.append( "<span class=\"plugininfo\">" );
            String status;
            String statusText;
            // Deactivated and Installable both get the CSS class inactive, with different texts.
            // Every other state is shown as active. A null state throws NullPointerException here.
            switch( availableState )
            {
                case Deactivated:
                    status = "inactive";
                    statusText = ReleaseInformationProcessor.messages.getMsg( "plugininfo.inactive" );
                    break;
                case Installable:
                    status = "inactive";
                    statusText = ReleaseInformationProcessor.messages.getMsg( "plugininfo.installable" );
                    break;
                default:
                    status = "active";
                    statusText = ReleaseInformationProcessor.messages.getMsg( "plugininfo.active" );
                    break;
            }
            doc.append( String.format( "<span class=\"status %s\">%s</span>", status, uiEncoded( statusText ) ) );
            // Set to true when the plugin has a non-empty beta version. It is passed to the icon
            // request as the beta parameter.
            Boolean realPreRelease = !StringFunctions.isEmpty( plugin.getBetaVersion() );

            String link = WellKnownWebsites.STORE_BASE_URL;
            // In help center mode the link points to the public store URL. Otherwise it uses the
            // relative path ../store/.
            if( !ConfigurationManager.isHelpCenterMode() )
            {
                link = "../store/";
            }

            // Encoded with URLEncoder so characters such as spaces or & in an id do not split the
            // href or the query parameters.
            String pluginId = URLEncoder.encode( plugin.getId(), StandardCharsets.UTF_8 );
            doc.append( "<a href=\"" + link + "pid/" + pluginId + "\" >" );
            doc.append( "<img src=\"?method=store.icon&pid=" + pluginId + "&beta=" + realPreRelease.toString() + "&version=\" />" );
            doc.append( "</a>" );
            doc.append( "</span>" );
            doc.append( "</h1>" );

            doc.append( "<div class=\"level1\">" );

            doc.append( "<p class=\"plugininfo hint\">" );
            doc.append( uiEncoded( ReleaseInformationProcessor.messages.getMsg( "plugininfo.hint" ) ) );
            doc.append( "</p>" );

            doc.append( "</div>" );

            // convert the plugin description from markdown to HTML
            MarkDown2Html md2html = new MarkDown2Html();
            // The description is Markdown. A null or empty description adds no section.
            String description = plugin.getDescription();
            if( !StringFunctions.isEmpty( description ) )
            {
                String descriptionHtml = md2html.convert( description );
                doc.append( "<div class=\"level1\">" );
                doc.append( descriptionHtml );
                doc.append( "</div>" );
            }

            // A null history skips both the migration and the changelog sections. Each section is
            // also skipped on its own when its text is empty.
            PluginHistoryResponse pluginHistory = PluginHistoryMethod.buildHistory( plugin );
            if( pluginHistory != null )
            {
                String migration = pluginHistory.getMigration();
                if( !StringFunctions.isEmpty( migration ) )
                {
                    doc.append( "<h2>" );
                    doc.append( uiEncoded( ReleaseInformationProcessor.messages.getMsg( "changelog.migration" ) ) );
                    doc.append( "</h2>" );

                    doc.append( "<div class=\"level2\">" );
                    doc.append( migration );
                    doc.append( "</div>" );
                }

                String changelog = pluginHistory.getChangelog();
                if( !StringFunctions.isEmpty( changelog ) )
                {
                    doc.append( "<h2>" );
                    doc.append( uiEncoded( ReleaseInformationProcessor.messages.getMsg( "changelog.changelog" ) ) );
                    doc.append( "</h2>" );

                    doc.append( "<div class=\"level2\">" );
                    doc.append( changelog );
                    doc.append( "</div>" );
                }
            }

            pluginPageDocument = doc.toString();
        }

        return pluginPageDocument;
    }

    /**
     * Returns an encoded representation of the given string, that can be used inside an Html page.
     * 
     * @param str the string to encode
     * @return if the given string was null an empty string, else the encoded representation
     */
    private static String uiEncoded( @Nullable String str )
    {
        // Null becomes an empty string, so missing names or messages add nothing to the page
        // instead of failing.
        return str == null ? "" : StringFunctions.encodeHTML( str, false );
    }

    @Override
    public VirtualHelpPage getSpecificHelpPage( @Nonnull String key, Locale locale )
    {
        // Returns a new page for the same plugin object, with an empty document cache and a fresh
        // read of the availability state.
        return new PluginHelpPage( plugin );
    }

    @Override
    public boolean addRootPageToRoots()
    {
        return true;
    }

    @Override
    public boolean showInToc()
    {
        return SystemPermissionChecker.isAdministrator();
    }
}
