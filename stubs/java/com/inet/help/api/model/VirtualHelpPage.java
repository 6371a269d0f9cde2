// Stand-in for the host platform: a help page whose content a plug-in generates (registered as an extension).
package com.inet.help.api.model;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.plugin.help.HelpPage;

/**
 * The help finds the page for a URL with {@link #getPageKeyForUrl(String, Locale)}, gets the instance with
 * {@link #getSpecificHelpPage(String, Locale)} and reads the document with {@link #getResourceForName(String)}.
 */
public abstract class VirtualHelpPage extends HelpPage
{
    /**
     * @return the unique key of the page
     */
    public abstract @Nonnull String getKey();

    /**
     * @return the title shown in the table of contents
     */
    public abstract @Nonnull String getTitle();

    /**
     * @param url the requested URL, relative to the help
     * @param locale the locale
     * @return the key of the page for the URL or null if this page does not serve it
     */
    public abstract @Nullable String getPageKeyForUrl( String url, Locale locale );

    /**
     * @param key a page key
     * @param locale the locale
     * @return true if the key belongs to this page or one of its sub pages
     */
    public abstract boolean isKeyFromPage( @Nonnull String key, Locale locale );

    /**
     * @param name the name of a resource, e.g. the page key for the page document
     * @return the resource or null
     */
    public abstract @Nullable URL getResourceForName( String name );

    /**
     * @param key the page key
     * @param locale the locale
     * @return the page instance for the key
     */
    public abstract VirtualHelpPage getSpecificHelpPage( @Nonnull String key, Locale locale );

    /**
     * @return the name of the extension; the key by default
     */
    public @Nonnull String getExtensionName()
    {
        return getKey();
    }

    /**
     * @return the URL of the page, relative to the help; the key by default
     */
    public String getUrl()
    {
        return getKey();
    }

    /**
     * @return true to list the page as a root of the table of contents; false by default
     */
    public boolean addRootPageToRoots()
    {
        return false;
    }

    /**
     * @return true to show the page in the table of contents; true by default
     */
    public boolean showInToc()
    {
        return true;
    }

    /**
     * @param <T> the page type
     * @return the sub pages; none by default
     */
    public <T extends HelpPage> @Nonnull List<T> getChildPages()
    {
        return Collections.emptyList();
    }
}
