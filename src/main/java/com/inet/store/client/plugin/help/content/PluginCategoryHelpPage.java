/*
 * Builds a help page for one plugin category and lists that category's primary plugins as child
 * pages. getChildPages loads the plugins from PluginConfigManager, sorts them by name and wraps
 * each in a PluginHelpPage. It stores the sorted list in the plugins field. getCategoryHelpPage
 * turns that list into an HTML link list when the page's key is requested as a resource, and
 * caches the result. If plugins has not been loaded yet, it calls getChildPages first.
 * getSpecificHelpPage returns a new instance, so both caches start empty there.
 */
package com.inet.store.client.plugin.help.content;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.help.api.model.VirtualHelpPage;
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

/**
 * Represents a dynamic help page for plugins with a given category.
 */
@JsonData
public class PluginCategoryHelpPage extends VirtualHelpPage
{

    /**
     * A null or empty list makes getChildPages reload the children.
     */
    private List<? extends HelpPage> childPages = null;

    private LocalizedKey category;

    /**
     * Built on the first resource request and reused afterwards; nothing in this class clears it.
     */
    private String categoryDocument;

    /**
     * The same sorted list the child pages were made from, so the links come out in the same order
     * as the children.
     */
    private List<PluginMergedDetails> plugins;

    /**
     * @param category the category for this category page
     */
    public PluginCategoryHelpPage( LocalizedKey category )
    {
        this.category = category;
    }

    @Override
    public @Nonnull String getExtensionName()
    {
        return getKey();
    }

    @Override
    public @Nonnull String getKey()
    {
        // A category key of x gives the page key pluginstore.x, which also serves as its URL and
        // extension name.
        return "pluginstore." + category.getKey();
    }

    @Override
    public @Nonnull String getTitle()
    {
        return category.getDisplayName();
    }

    @Override
    public String getUrl()
    {
        return getKey();
    }

    @Override
    public String getPageKeyForUrl( String url, Locale locale )
    {
        // Only one leading slash is removed, so "/pluginstore.x" matches but "//pluginstore.x"
        // does not.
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
        // The document is passed as a supplier, so the HTML is built only when the URL is actually
        // read.
        return getKey().equals( name ) ? HelpPluginSetup.createUrl( name, this::getCategoryHelpPage ) : null;
    }

    /**
     * Returns a HTML-page that contains a list of all plugins for the current category.
     * 
     * @return a HTML-document
     */
    private String getCategoryHelpPage()
    {
        if( categoryDocument == null )
        {
            StringBuilder doc = new StringBuilder();

            doc.append( "<h1>" );
            doc.append( category.getDisplayName() );
            doc.append( "</h1>" );

            doc.append( "<div class=\"level1\">" );

            doc.append( "<p>" );
            doc.append( ReleaseInformationProcessor.messages.getMsg( "pluginstore.help.category", category.getDisplayName() ) );
            doc.append( "</p>" );

            doc.append( "<ul>" );
            // A fresh instance from getSpecificHelpPage has not loaded its plugins yet.
            if( plugins == null )
            {
                getChildPages();
            }
            plugins.forEach( plugin -> {
                doc.append( "<li>" );
                // Uses the same key as PluginHelpPage.getKey, so each link resolves to the
                // matching child page.
                String key = PluginHelpPage.getPluginKey( plugin );
                doc.append( String.format( "<a href=\"%s\" data-contextid=\"%s\">%s</a>", key, key, plugin.getName() ) );
                doc.append( "</li>" );
            } );
            doc.append( "</ul>" );

            doc.append( "</div>" );

            categoryDocument = doc.toString();
        }

        return categoryDocument;
    }

    @Override
    public VirtualHelpPage getSpecificHelpPage( @Nonnull String key, Locale locale )
    {
        return new PluginCategoryHelpPage( category );
    }

    @Override
    public boolean addRootPageToRoots()
    {
        return true;
    }

    @Override
    public <T extends HelpPage> @Nonnull List<T> getChildPages()
    {
        // An empty list counts as not loaded, so a category without plugins queries
        // PluginConfigManager again on every call.
        if( childPages == null || childPages.isEmpty() )
        {
            @SuppressWarnings( "hiding" )
            List<PluginMergedDetails> plugins = new ArrayList<>( PluginConfigManager.getInstance().getPrimaryPlugins( category.getKey() ) );
            // Sorts a copy case-insensitively, so "alpha" comes before "Beta".
            plugins.sort( Comparator.comparing( PluginMergedDetails::getName, String.CASE_INSENSITIVE_ORDER ) );
            @SuppressWarnings( "unchecked" )
            List<T> pages = (List<T>)plugins.stream().map( plugin -> new PluginHelpPage( plugin ) ).collect( Collectors.toList() );
            childPages = pages;
            // getCategoryHelpPage reads this field and loads the child pages first if it is not set.
            this.plugins = plugins;
        }
        return (List<T>)childPages;
    }

    @Override
    public boolean showInToc()
    {
        // Calls getChildPages, which loads the plugins, and hides categories that have no plugins.
        return SystemPermissionChecker.isAdministrator() && getChildPages().size() > 0;
    }
}
