/*
 * Help page for a single plugin, built from its PluginMergedDetails. buildHtml writes a header
 * with the name, active or inactive status and a store icon link, then a hint, the markdown
 * description converted to HTML, and the migration and change-log parts from
 * PluginHistoryMethod.buildHistory. The result is cached per instance, while the loaded status is
 * fixed when the page is constructed. Category pages link to this page by the key from getPageKey.
 */
package com.inet.store.client.plugin.help.content;

import com.inet.config.ConfigurationManager;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.lib.markdown.MarkDown2Html;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.store.client.plugin.help.HelpPluginSetup;
import com.inet.store.client.plugin.help.PluginStoreHelpContentProcessor;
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
 * Plugin help page.<br>
 * <ul>
 * <li>General information</li>
 * <li>Markdown description.</li>
 * <li>Change log</li>
 * <li>Migration guide</li>
 * </ul>
 *
 */
public class PluginHelpPage extends VirtualHelpPage
{

    private PluginMergedDetails details;

    /**
     * Cached page HTML; null until buildHtml first runs.
     */
    private String html;

    /**
     * Whether the plugin's id was among ServerPluginManager's loaded plugins at construction time;
     * later loading or unloading does not change this instance.
     */
    private boolean loaded;

    /**
     * Create new instance of a plugin help page.
     * 
     * @param details the detail object of the plugin description.
     */
    public PluginHelpPage( PluginMergedDetails details )
    {
        this.details = details;
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        this.loaded = Arrays.asList( pluginManager.getLoadedPlugins() ).contains( details.getId() );
    }

    @Nonnull
    @Override
    public String getExtensionName()
    {
        return getKey();
    }

    /**
     * The page id.
     * 
     * @param d the details object of a plugin
     * @return the page id.
     */
    @Nonnull
    public static String getPageKey( PluginMergedDetails d )
    {
        // Category pages link here by the same key, e.g. id "foo" gives "pluginstore.page.foo".
        return "pluginstore.page." + d.getId();
    }

    @Override
    @Nonnull
    public String getKey()
    {
        return getPageKey( details );
    }

    @Override
    @Nonnull
    public String getTitle()
    {
        return details.getName();
    }

    @Override
    public String getUrl()
    {
        return getKey();
    }

    @Override
    public String getPageKeyForUrl( String selectedKey, Locale locale )
    {
        // One leading slash is ignored before comparing with the page key.
        if( selectedKey.startsWith( "/" ) )
        {
            selectedKey = selectedKey.substring( 1 );
        }
        if( selectedKey.equals( getKey() ) )
        {
            return getKey();
        }
        return null;
    }

    @Override
    public boolean isKeyFromPage( @Nonnull String selectedKey, Locale locale )
    {
        return getKey().equals( selectedKey );
    }

    @Override
    public URL getResourceForName( String selectedKey )
    {
        if( getKey().equals( selectedKey ) )
        {
            // The supplier runs buildHtml, which reuses the cached HTML after the first build.
            return HelpPluginSetup.createUrl( selectedKey, () -> {
                return buildHtml();
            } );
        }
        return null;
    }

    private String buildHtml()
    {
        if( html == null )
        {
            StringBuilder content = new StringBuilder();
            content.append( "<h1 class=\"header\">" );
            content.append( "<span class=\"title\">" );
            // Texts from the details and from the messages pass through escapeHtml before being
            // inserted.
            content.append( escapeHtml( details.getName() ) );
            content.append( "</span>" );
            content.append( "<span class=\"plugininfo\">" );
            String cssStatus = loaded ? "active" : "inactive";
            String msgStatus = escapeHtml( loaded ? PluginStoreHelpContentProcessor.messages.getMsg( "plugininfo.active" )
                            : PluginStoreHelpContentProcessor.messages.getMsg( "plugininfo.inactive" ) );
            content.append( String.format( "<span class=\"status %s\">%s</span>", cssStatus, msgStatus ) );
            // A non-empty beta version marks the plugin as beta in the icon request.
            Boolean isBeta = !StringFunctions.isEmpty( details.getBetaVersion() );
            String baseStoreURL = "https://shop.example/";
            // In help-center mode the link uses a fixed absolute store address; otherwise it uses
            // the relative path "../store/".
            if( !ConfigurationManager.isHelpCenterMode() )
            {
                baseStoreURL = "../store/";
            }
            // The id is URL-encoded as UTF-8 before it goes into both the store link and the icon
            // query.
            String id = URLEncoder.encode( details.getId(), StandardCharsets.UTF_8 );
            content.append( "<a href=\"" + baseStoreURL + "pid/" + id + "\" >" );
            // The icon comes from the store.icon method with pid and beta parameters; the version
            // parameter is left empty.
            content.append( "<img src=\"?method=store.icon&pid=" + id + "&beta=" + isBeta.toString() + "&version=\" />" );
            content.append( "</a>" );
            content.append( "</span>" );
            content.append( "</h1>" );
            content.append( "<div class=\"level1\">" );
            content.append( "<p class=\"plugininfo hint\">" );
            content.append( escapeHtml( PluginStoreHelpContentProcessor.messages.getMsg( "plugininfo.hint" ) ) );
            content.append( "</p>" );
            content.append( "</div>" );
            MarkDown2Html parser = new MarkDown2Html();
            String descr = details.getDescription();
            if( !StringFunctions.isEmpty( descr ) )
            {
                // The description is converted with a plain MarkDown2Html, without the options and
                // extension used for change logs.
                String html = parser.convert( descr );
                content.append( "<div class=\"level1\">" );
                content.append( html );
                content.append( "</div>" );
            }
            // Each part gets a section only when it is non-empty; a null history adds no section
            // at all.
            PluginHistoryResponse pluginHistory = PluginHistoryMethod.buildHistory( details );
            if( pluginHistory != null )
            {
                String migration = pluginHistory.getMigration();
                if( !StringFunctions.isEmpty( migration ) )
                {
                    content.append( "<h2>" );
                    String msg = PluginStoreHelpContentProcessor.messages.getMsg( "changelog.migration" );
                    content.append( escapeHtml( msg ) );
                    content.append( "</h2>" );
                    content.append( "<div class=\"level2\">" );
                    // The migration text is appended exactly as the history response returns it.
                    content.append( migration );
                    content.append( "</div>" );
                }
                String changelog = pluginHistory.getChangelog();
                if( !StringFunctions.isEmpty( changelog ) )
                {
                    content.append( "<h2>" );
                    String msg = PluginStoreHelpContentProcessor.messages.getMsg( "changelog.changelog" );
                    content.append( escapeHtml( msg ) );
                    content.append( "</h2>" );
                    content.append( "<div class=\"level2\">" );
                    content.append( changelog );
                    content.append( "</div>" );
                }
            }
            html = content.toString();
        }
        return html;
    }

    /**
     * Null becomes an empty string; any other text goes through StringFunctions.encodeHTML.
     */
    private static String escapeHtml( @Nullable String str )
    {
        if( str == null )
        {
            return "";
        }
        return StringFunctions.encodeHTML( str, false );
    }

    @Override
    public VirtualHelpPage getSpecificHelpPage( @Nonnull String selectedKey, Locale locale )
    {
        // New instance, so the loaded status is recomputed and the HTML is built again.
        return new PluginHelpPage( details );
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
