/*
 * Help page for one plugin category that lists the category's primary plugins both as links and as
 * child pages. getChildPages loads the plugins, sorts them, wraps each in a PluginHelpPage and
 * keeps the list in details. buildContent turns that list into an HTML link list. Both results are
 * cached in the instance, and getResourceForName serves the HTML only for this page's own key.
 */
package com.inet.store.client.plugin.help.content;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.help.HelpPage;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.plugin.help.HelpPluginSetup;
import com.inet.store.client.plugin.help.PluginStoreHelpContentProcessor;
import com.inet.store.client.shared.PluginMergedDetails;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Category help page with list of plugins.
 *
 */
public class PluginCategoryHelpPage extends VirtualHelpPage
{
    private List<? extends HelpPage> childPages = null;

    /**
     * Category whose key and display name become this page's key and title.
     */
    private LocalizedKey key;

    /**
     * Cached page HTML, built once per instance by buildContent.
     */
    private String html;

    /**
     * Set only by getChildPages; buildContent iterates it and calls getChildPages first if it is not set.
     */
    private List<PluginMergedDetails> details;

    /**
     * Create a new instance of a category help page.
     * 
     * @param localedKey the category
     */
    public PluginCategoryHelpPage( LocalizedKey localedKey )
    {
        this.key = localedKey;
    }

    @Nonnull
    @Override
    public String getExtensionName()
    {
        return getKey();
    }

    @Override
    @Nonnull
    public String getKey()
    {
        // The key is "pluginstore." plus the category key; it also serves as the extension name
        // and the URL.
        return "pluginstore." + key.getKey();
    }

    @Override
    @Nonnull
    public String getTitle()
    {
        return key.getDisplayName();
    }

    @Override
    public String getUrl()
    {
        return getKey();
    }

    @Override
    public String getPageKeyForUrl( String selectedKey, Locale locale )
    {
        // One leading slash is ignored, so "/pluginstore.x" and "pluginstore.x" both match
        // category key x.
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
            // The supplier passed on runs buildContent, which reuses the cached HTML after the
            // first build.
            return HelpPluginSetup.createUrl( selectedKey, () -> {
                return buildContent();
            } );
        }
        return null;
    }

    private String buildContent()
    {
        if( html == null )
        {
            StringBuilder doc = new StringBuilder();
            doc.append( "<h1>" );
            doc.append( key.getDisplayName() );
            doc.append( "</h1>" );
            doc.append( "<div class=\"level1\">" );
            doc.append( "<p>" );
            doc.append( PluginStoreHelpContentProcessor.messages.getMsg( "pluginstore.help.category", key.getDisplayName() ) );
            doc.append( "</p>" );
            doc.append( "<ul>" );
            if( details == null )
            {
                getChildPages();
            }
            for( PluginMergedDetails plugin : details )
            {
                doc.append( "<li>" );
                String pageKey = PluginHelpPage.getPageKey( plugin );
                // The plugin page key is used as both href and data-contextid, and the plugin name
                // is the link text.
                doc.append( String.format( "<a href=\"%s\" data-contextid=\"%s\">%s</a>", pageKey, pageKey, plugin.getName() ) );
                doc.append( "</li>" );
            }
            doc.append( "</ul>" );
            doc.append( "</div>" );
            this.html = doc.toString();
        }
        return html;
    }

    @Override
    public VirtualHelpPage getSpecificHelpPage( @Nonnull String selectedKey, Locale locale )
    {
        // Returns a fresh instance on each call, so cached children and HTML are not shared
        // between the pages it returns.
        return new PluginCategoryHelpPage( key );
    }

    @Override
    public boolean addRootPageToRoots()
    {
        return true;
    }

    @Override
    public <T extends HelpPage> List<T> getChildPages()
    {
        // An empty list counts as not loaded, so a category without plugins is queried again on
        // each call.
        if( childPages == null || childPages.isEmpty() )
        {
            List<PluginMergedDetails> mainPluginList = new ArrayList<>( PluginConfigManager.getInstance().getPrimaryPlugins( key.getKey() ) );
            // Case-insensitive name order, which both the child pages and the HTML list follow.
            mainPluginList.sort( Comparator.comparing( PluginMergedDetails::getName, String.CASE_INSENSITIVE_ORDER ) );
            childPages = mainPluginList.stream().map( ( d ) -> {
                return new PluginHelpPage( d );
            } ).collect( Collectors.toList() );
            this.details = mainPluginList;
        }
        return (List<T>)childPages;
    }

    @Override
    public boolean showInToc()
    {
        // Besides checking the permission, this may trigger loading of the child pages.
        return SystemPermissionChecker.isAdministrator() && getChildPages().size() > 0;
    }

}
