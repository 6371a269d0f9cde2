package com.inet.store.client.plugin.help.content;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigurationManager;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.lib.markdown.MarkDown2Html;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.website.WellKnownWebsites;
import com.inet.store.client.plugin.help.HelpPluginSetup;
import com.inet.store.client.plugin.help.ReleaseInformationProcessor;
import com.inet.store.client.shared.PluginMergedDetails;
import com.inet.store.client.ui.data.PluginHistoryResponse;
import com.inet.store.client.ui.handler.PluginHistoryMethod;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A custom page for help center.<br>
 * for a single plugin of the store
 */
@JsonData
public class PluginHelpPage extends VirtualHelpPage
{
    private PluginMergedDetails plugin;

    private String pluginPageDocument;

    private boolean isLoaded;

    /**
     * @param plugin the plugin of this page
     */
    public PluginHelpPage( PluginMergedDetails plugin )
    {
        this.plugin = plugin;
        // The loaded state is captured once, when the page is created, and is not updated while
        // this instance lives.
        isLoaded = Arrays.asList( ServerPluginManager.getInstance().getLoadedPlugins() ).contains( plugin.getId() );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getExtensionName()
    {
        return getKey();
    }

    /**
     * Get url key of the HelpPage (relative to root page)
     *
     * @param plugin the plugin to get the key for
     * @return Key of the Page
     */
    @Nonnull
    public static String getPluginKey( PluginMergedDetails plugin )
    {
        // The key is "pluginstore.page." plus the plugin id, for example "pluginstore.page.abc"
        // for the id "abc". The ".page." part keeps plugin keys apart from category keys, which
        // are "pluginstore." plus the category key.
        return PluginStoreHelpPage.PLUGINSTORE_HELPPAGE + ".page." + plugin.getId();
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getKey()
    {
        return getPluginKey( plugin );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getTitle()
    {
        return plugin.getName();
    }

    /**
     * the url relative to the client url
     *
     * @return the url relative to the client url
     */
    @Override
    public String getUrl()
    {
        return getKey();
    }

    /**
     * Returns null if the given url does not belong to this page
     *
     * @param url
     * @param locale
     * @return null if the given url does not belong to this page
     */
    @Override
    public String getPageKeyForUrl( String url, Locale locale )
    {
        // A single leading slash is dropped, so both the relative and the absolute form of the url
        // match.
        if( url.startsWith( "/" ) )
        {
            url = url.substring( 1 );
        }
        return url.equals( getKey() ) ? getKey() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isKeyFromPage( @Nonnull String key, Locale locale )
    {
        return getKey().equals( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getResourceForName( String name )
    {
        return getKey().equals( name ) ? HelpPluginSetup.createUrl( name, this::getPluginHelpPage ) : null;
    }

    /**
     * The html content of the page
     *
     * @return String The page document
     */
    private String getPluginHelpPage()
    {
        // The document is built once per instance and then reused for later resource requests.
        if( pluginPageDocument == null )
        {
            StringBuilder doc = new StringBuilder();

            //write the plugin title
            doc.append( "<h1 class=\"header\">" );
            doc.append( "<span class=\"title\">" );
            doc.append( uiEncoded( plugin.getName() ) );
            doc.append( "</span>" );
            //include plugin status elements
            doc.append( "<span class=\"plugininfo\">" );
            doc.append( String.format( "<span class=\"status %s\">%s</span>", isLoaded ? "active" : "inactive",
                                       uiEncoded( isLoaded ? ReleaseInformationProcessor.messages.getMsg( "plugininfo.active" )
                                           : ReleaseInformationProcessor.messages.getMsg( "plugininfo.inactive" ) ) ) );

            //include the icon of the plugin
            Boolean isBeta = !StringFunctions.isEmpty( plugin.getBetaVersion() );
            String url;
            // In help center mode the link goes to the public store site; otherwise it goes to the
            // store page relative to the local client.
            if( ConfigurationManager.isHelpCenterMode() )
            {
                url = WellKnownWebsites.STORE_BASE_URL;
            }
            else
            {
                url = "../store/";
            }

            // The id is URL encoded with UTF-8 because it is put into both the link path and the
            // icon query string.
            String id = URLEncoder.encode( plugin.getId(), StandardCharsets.UTF_8 );
            doc.append( "<a href=\"" + url + "pid/" + id + "\" >" );
            doc.append( "<img src=\"?method=store.icon&pid=" + id + "&beta=" + isBeta.toString() + "&version=\" />" );
            doc.append( "</a>" );

            //end of plugin status elements
            doc.append( "</span>" );

            //end of page title
            doc.append( "</h1>" );

            //hint
            doc.append( "<div class=\"level1\">" );
            doc.append( "<p class=\"plugininfo hint\">" );
            doc.append( uiEncoded( ReleaseInformationProcessor.messages.getMsg( "plugininfo.hint" ) ) );
            doc.append( "</p>" );
            doc.append( "</div>" );

            //description
            MarkDown2Html md = new MarkDown2Html();
            String description = plugin.getDescription();
            // Markdown is converted only when a description exists, so no empty description block
            // is written.
            if( !StringFunctions.isEmpty( description ) )
            {
                description = md.convert( description );
                doc.append( "<div class=\"level1\">" );
                doc.append( description );
                doc.append( "</div>" );
            }

            //changelog and migration
            PluginHistoryResponse history = PluginHistoryMethod.buildHistory( plugin );
            // When no history is returned, the migration and changelog sections are both left out.
            if( history != null )
            {
                // The migration and changelog texts are appended without HTML encoding, unlike the
                // headings around them.
                String content = history.getMigration();
                if( !StringFunctions.isEmpty( content ) )
                {
                    doc.append( "<h2>" );
                    doc.append( uiEncoded( ReleaseInformationProcessor.messages.getMsg( "changelog.migration" ) ) );
                    doc.append( "</h2>" );
                    doc.append( "<div class=\"level2\">" );
                    doc.append( content );
                    doc.append( "</div>" );
                }

                content = history.getChangelog();
                if( !StringFunctions.isEmpty( content ) )
                {
                    doc.append( "<h2>" );
                    doc.append( uiEncoded( ReleaseInformationProcessor.messages.getMsg( "changelog.changelog" ) ) );
                    doc.append( "</h2>" );
                    doc.append( "<div class=\"level2\">" );
                    doc.append( content );
                    doc.append( "</div>" );
                }
            }

            pluginPageDocument = doc.toString();
        }
        return pluginPageDocument;
    }

    /**
     * @param input unquoted text
     * @return the encoded HTML string
     */
    private static String uiEncoded( @Nullable String input )
    {
        // Null input gives an empty string instead of being passed on to the encoder.
        return input == null ? "" : StringFunctions.encodeHTML( input, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VirtualHelpPage getSpecificHelpPage( @Nonnull String url, Locale locale )
    {
        // Each request gets a fresh page, which also reads the loaded state of the plugin again.
        return new PluginHelpPage( plugin );
    }

    /**
     * If this method returns false, the page must be a child of another page
     *
     * @return true - the {@link com.inet.help.api.model.HelpPage} is accessible from root if false the method
     *         {@link com.inet.help.api.model.HelpPage#getParentPage()} should return a parent page that can be accessed
     *         from root
     */
    @Override
    public boolean addRootPageToRoots()
    {
        return true;
    }

    /**
     * whether the page should be shown in TOC
     *
     * @return true if the current user is an administrator
     */
    @Override
    public boolean showInToc()
    {
        return SystemPermissionChecker.isAdministrator();
    }
}
