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
 * A custom page for help center.<br>
 * the root page for the plugin categories of the store
 */
@JsonData
public class PluginStoreHelpPage extends VirtualHelpPage
{

    /**
     * There is one root page per locale. The map is a plain HashMap; its users synchronize on it.
     */
    private static final Map<Locale, PluginStoreHelpPage> PLUGIN_STORE_PAGES_CACHE = new HashMap<>();

    public static final String PLUGINSTORE_HELPPAGE = "pluginstore";

    private List<? extends HelpPage> childPages = null;

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getExtensionName()
    {
        return PLUGINSTORE_HELPPAGE;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getKey()
    {
        return PLUGINSTORE_HELPPAGE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getTitle()
    {
        return PLUGINSTORE_HELPPAGE;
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
        if( url.startsWith( "/" ) )
        {
            url = url.substring( 1 );
        }
        return url.equals( PLUGINSTORE_HELPPAGE ) ? PLUGINSTORE_HELPPAGE : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isKeyFromPage( @Nonnull String key, Locale locale )
    {
        return PLUGINSTORE_HELPPAGE.equals( key );
    }

    /**
     * @return always null, this page has no own resource
     */
    @Override
    public URL getResourceForName( String name )
    {
        // This page only groups the category pages and has no content of its own.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VirtualHelpPage getSpecificHelpPage( @Nonnull String key, Locale locale )
    {
        // The same locale always gets back the cached instance, so its child pages are computed
        // only once until reset is called.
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
     * {@inheritDoc}
     */
    @Override
    public <T extends HelpPage> List<T> getChildPages()
    {
        // An empty cached list is rebuilt on every call, so the categories are queried again until
        // at least one is found.
        if( childPages == null || childPages.isEmpty() )
        {
            List<LocalizedKey> categories = PluginConfigManager.getInstance().getCategories( true, null, null );
            // The categories are sorted by display name without regard to case, so the table of
            // contents order does not depend on capitalization.
            categories.sort( Comparator.comparing( LocalizedKey::getDisplayName, String.CASE_INSENSITIVE_ORDER ) );
            childPages = categories.stream().map( PluginCategoryHelpPage::new ).collect( Collectors.toList() );
        }
        return (List<T>)childPages;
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

    /**
     * Clears the cache of the pages per locale
     */
    public void reset()
    {
        // Clearing the map affects every locale, because the map is static. Instances that were
        // already handed out keep their own child pages.
        synchronized( PLUGIN_STORE_PAGES_CACHE )
        {
            PLUGIN_STORE_PAGES_CACHE.clear();
        }
    }
}
