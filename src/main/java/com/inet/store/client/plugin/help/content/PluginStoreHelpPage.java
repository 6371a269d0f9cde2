/*
 * Serves as the root help page with key pluginstore, and its children are one
 * PluginCategoryHelpPage per store category. getSpecificHelpPage returns one instance per locale,
 * kept in a static map. Each instance loads and sorts its category list on its first getChildPages
 * call. The page itself has no generated document. reset empties the per-locale map, so later
 * lookups build new instances with freshly loaded categories.
 */
package com.inet.store.client.plugin.help.content;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.help.HelpPage;
import com.inet.store.client.internal.PluginConfigManager;

import java.net.URL;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Represents the Root-Page for the PluginStore.
 */
@JsonData
public class PluginStoreHelpPage extends VirtualHelpPage
{
    /**
     * Shared by all instances and guarded by synchronizing on the map itself. HashMap also accepts
     * a null locale as a key.
     */
    private static final Map<Locale,PluginStoreHelpPage> PLUGIN_STORE_PAGES_CACHE = new HashMap<>();

    /**
     * The key for the Plugin Store page.
     */
    public final static String PLUGINSTORE_HELPPAGE = "pluginstore";

    private List<? extends HelpPage> childPages = null;

    @Override
    public @Nonnull String getExtensionName()
    {
        return PluginStoreHelpPage.PLUGINSTORE_HELPPAGE;
    }

    @Override
    public @Nonnull String getKey()
    {
        return PluginStoreHelpPage.PLUGINSTORE_HELPPAGE;
    }

    @Override
    public @Nonnull String getTitle()
    {
        // The title is the unlocalized key itself.
        return PluginStoreHelpPage.PLUGINSTORE_HELPPAGE;
    }

    @Override
    public String getPageKeyForUrl( String url, Locale locale )
    {
        if( url.startsWith( "/" ) )
        {
            url = url.substring( 1 );
        }
        // After one leading slash is stripped, only the exact text pluginstore matches.
        return url.equals( PluginStoreHelpPage.PLUGINSTORE_HELPPAGE ) ? PluginStoreHelpPage.PLUGINSTORE_HELPPAGE : null;
    }

    @Override
    public boolean isKeyFromPage( @Nonnull String key, Locale locale )
    {
        return PluginStoreHelpPage.PLUGINSTORE_HELPPAGE.equals( key );
    }

    @Override
    public URL getResourceForName( String name )
    {
        // this page provides no generated documents
        return null;
    }

    @Override
    public VirtualHelpPage getSpecificHelpPage( @Nonnull String key, Locale locale )
    {
        // The HashMap is not synchronized itself, so lookup and insert run under its lock and
        // concurrent calls get the same page.
        synchronized( PLUGIN_STORE_PAGES_CACHE )
        {
            PluginStoreHelpPage page = PLUGIN_STORE_PAGES_CACHE.get( locale );
            if( page == null )
            {
                page = new PluginStoreHelpPage();
                PLUGIN_STORE_PAGES_CACHE.put( locale, page );
            }
            return page;
        }
    }

    @Override
    public boolean addRootPageToRoots()
    {
        return true;
    }

    @Override
    public <T extends HelpPage> @Nonnull List<T> getChildPages()
    {
        // An empty category list counts as not loaded and is fetched again on the next call.
        if( this.childPages == null || this.childPages.isEmpty() )
        {
            List<LocalizedKey> categories = PluginConfigManager.getInstance().getCategories( true, null, null );
            // Sorted case-insensitively by display name, so the table of contents shows categories
            // alphabetically in the display language.
            categories.sort( Comparator.comparing( LocalizedKey::getDisplayName, String.CASE_INSENSITIVE_ORDER ) );
            @SuppressWarnings( "unchecked" )
            List<T> pages = (List<T>)categories.stream().map( cat -> new PluginCategoryHelpPage( cat ) ).collect( Collectors.toList() );
            this.childPages = pages;
        }
        return (List<T>)childPages;
    }

    @Override
    public boolean showInToc()
    {
        return SystemPermissionChecker.isAdministrator();
    }

    /**
     * Clears the internal cache.
     */
    public void reset()
    {
        // Clears the shared map for all locales, even though this is an instance method. Instances
        // already handed out keep their loaded children.
        synchronized( PLUGIN_STORE_PAGES_CACHE )
        {
            PLUGIN_STORE_PAGES_CACHE.clear();
        }
    }
}
