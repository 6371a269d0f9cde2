package com.inet.store.client.plugin.help.content;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.help.HelpPage;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.plugin.help.HelpPluginSetup;
import com.inet.store.client.plugin.help.ReleaseInformationProcessor;
import com.inet.store.client.shared.PluginMergedDetails;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A custom page for help center.<br>
 * for a category of the store plugins
 */
@JsonData
public class PluginCategoryHelpPage extends VirtualHelpPage
{

    private LocalizedKey category;

    private List<? extends HelpPage> childPages = null;

    private String categoryDocument;

    private List<PluginMergedDetails> plugins;

    /**
     * @param category the category of this page
     */
    public PluginCategoryHelpPage(LocalizedKey category)
    {
        this.category = category;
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
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getKey()
    {
        // The key is "pluginstore." plus the category key, for example "pluginstore.tools" for the
        // category key "tools".
        return PluginStoreHelpPage.PLUGINSTORE_HELPPAGE + "." + category.getKey();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getTitle()
    {
        return category.getDisplayName();
    }

    /**
     * get the url relative to the client url
     *
     * @return the relative url
     */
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
        // A single leading slash is dropped, so "/pluginstore.x" and "pluginstore.x" both match
        // this page.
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
        return getKey().equals( name ) ? HelpPluginSetup.createUrl( name, this::getCategoryHelpPage ) : null;
    }

    /**
     * The html content of the page with links to the plugins of the category
     *
     * @return the page document
     */
    private String getCategoryHelpPage()
    {
        // The document is built once per instance and then reused; a new instance from
        // getSpecificHelpPage starts with no document.
        if( categoryDocument == null )
        {
            StringBuilder doc = new StringBuilder();
            doc.append( "<h1>" );
            // Display names are HTML encoded before they go into the markup; a null name becomes
            // an empty heading.
            doc.append( uiEncoded( category.getDisplayName() ) );
            doc.append( "</h1>" );
            doc.append( "<div class=\"level1\">" );
            doc.append( "<p>" );
            doc.append( ReleaseInformationProcessor.messages.getMsg( "pluginstore.help.category", category.getDisplayName() ) );
            doc.append( "</p>" );
            doc.append( "<ul>" );
            // The plugin list is filled by getChildPages, so this loop sees the plugins in the
            // same case-insensitive name order as the child pages; a fresh instance fills it here.
            if( plugins == null )
            {
                getChildPages();
            }
            for( PluginMergedDetails plugin : plugins )
            {
                doc.append( "<li>" );
                String pageKey = PluginHelpPage.getPluginKey( plugin );
                // The plugin key is both the link target and the context id, so a link resolves
                // through PluginHelpPage.getPageKeyForUrl.
                doc.append( String.format( "<a href=\"%s\" data-contextid=\"%s\">%s</a>", pageKey, pageKey,
                                           uiEncoded( plugin.getName() ) ) );
                doc.append( "</li>" );
            }
            doc.append( "</ul>" );
            doc.append( "</div>" );
            categoryDocument = doc.toString();
        }
        return categoryDocument;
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
        // Each request gets a fresh page for the same category, so cached child pages and the
        // document are not shared between requests.
        return new PluginCategoryHelpPage( category );
    }

    /**
     * If this method returns false, the page must be a child of another page
     *
     * @return true - the com.inet.help.api.model.HelpPage is accessible from root if false the method
     *         com.inet.help.api.model.HelpPage#getParentPage() should return a parent page that can be accessed from root
     */
    @Override
    public boolean addRootPageToRoots()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends HelpPage> List<T> getChildPages()
    {
        // An empty cached list is rebuilt on every call, so a category that had no plugins is
        // queried again later rather than staying empty.
        if( childPages == null || childPages.isEmpty() )
        {
            List<PluginMergedDetails> plugins = new ArrayList<>(
                                                                 PluginConfigManager.getInstance().getPrimaryPlugins( category.getKey() ) );
            // Sorting ignores case, so "beta" comes before "Gamma" even though plain string order
            // would reverse them.
            plugins.sort( Comparator.comparing( PluginMergedDetails::getName, String.CASE_INSENSITIVE_ORDER ) );
            childPages = plugins.stream().map( PluginHelpPage::new ).collect( Collectors.toList() );
            // The sorted list is kept together with the child pages so the HTML page links the
            // same plugins in the same order.
            this.plugins = plugins;
        }
        return (List<T>)childPages;
    }

    /**
     * whether the page should be shown in TOC
     *
     * @return true if the current user is an administrator and the category has plugins
     */
    @Override
    public boolean showInToc()
    {
        // Calling getChildPages here loads the plugins of the category, so a category without
        // plugins is hidden from the table of contents.
        return SystemPermissionChecker.isAdministrator() && getChildPages().size() > 0;
    }
}
