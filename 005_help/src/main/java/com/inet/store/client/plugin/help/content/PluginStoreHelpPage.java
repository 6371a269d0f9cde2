/*
 * Root of the plugin help tree, with the fixed key "pluginstore" and no content of its own. Its
 * child pages are one PluginCategoryHelpPage per store category, sorted by display name.
 * getSpecificHelpPage hands out one shared instance per locale from a static map, which reset
 * empties.
 */
package com.inet.store.client.plugin.help.content;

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
 * Root page for the all plugin help pages.
 *
 */
public class PluginStoreHelpPage extends VirtualHelpPage
{

    /**
     * One instance per locale; each access to the map is synchronized on the map itself.
     */
    private static final Map<Locale, PluginStoreHelpPage> instances = new HashMap<>();

    private List<? extends HelpPage> childPages = null;

    @Nonnull
    @Override
    public String getExtensionName()
    {
        return "pluginstore";
    }

    @Override
    @Nonnull
    public String getKey()
    {
        return "pluginstore";
    }

    @Override
    @Nonnull
    public String getTitle()
    {
        return "pluginstore";
    }

    @Override
    public String getPageKeyForUrl( String selectedKey, Locale locale )
    {
        if( selectedKey.startsWith( "/" ) )
        {
            selectedKey = selectedKey.substring( 1 );
        }
        if( selectedKey.equals( "pluginstore" ) )
        {
            return "pluginstore";
        }
        return null;
    }

    @Override
    public boolean isKeyFromPage( @Nonnull String selectedKey, Locale locale )
    {
        return "pluginstore".equals( selectedKey );
    }

    @Override
    public URL getResourceForName( String name )
    {
        // Null for every name, so this root serves no content.
        return null;
    }

    @Override
    public VirtualHelpPage getSpecificHelpPage( @Nonnull String selectedKey, Locale locale )
    {
        synchronized( instances )
        {
            PluginStoreHelpPage result = instances.get( locale );
            if( result == null )
            {
                result = new PluginStoreHelpPage();
                instances.put( locale, result );
            }
            return result;
        }
    }

    @Override
    public boolean addRootPageToRoots()
    {
        return true;
    }

    @Override
    public <T extends HelpPage> List<T> getChildPages()
    {
        // Built once and cached; an empty category list is fetched again on each call.
        if( childPages == null || childPages.isEmpty() )
        {
            List<LocalizedKey> categories = PluginConfigManager.getInstance().getCategories( true, null, null );
            // Categories are sorted by display name, ignoring case.
            categories.sort( Comparator.comparing( LocalizedKey::getDisplayName, String.CASE_INSENSITIVE_ORDER ) );
            this.childPages = categories.stream().map( ( category ) -> {
                return new PluginCategoryHelpPage( category );
            } ).collect( Collectors.toList() );
        }
        return (List<T>)childPages;
    }

    @Override
    public boolean showInToc()
    {
        return SystemPermissionChecker.isAdministrator();
    }

    /**
     * Clears the cached instances.
     */
    public void reset()
    {
        // An instance method that clears the static map for all locales, so the next
        // getSpecificHelpPage call creates new instances that load their children again.
        synchronized( instances )
        {
            instances.clear();
        }
    }

}
