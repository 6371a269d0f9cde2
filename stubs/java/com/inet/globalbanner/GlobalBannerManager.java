// Stand-in for the host platform: keeps the registered banners by extension name.
package com.inet.globalbanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalBannerManager
{
    private static final GlobalBannerManager INSTANCE = new GlobalBannerManager();

    private final Map<String, GlobalBanner> banners = new ConcurrentHashMap<>();

    public static GlobalBannerManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Adds a banner; one with the same extension name is replaced.
     * @param banner the banner
     */
    public void registerGlobalBanner( GlobalBanner banner )
    {
        banners.put( banner.getExtensionName(), banner );
    }

    /**
     * @param extensionName the name of the banner to remove
     */
    public void unregisterGlobalBanner( String extensionName )
    {
        banners.remove( extensionName );
    }

    /**
     * Host side.
     * @return the registered banners
     */
    public List<GlobalBanner> getGlobalBanners()
    {
        return new ArrayList<>( banners.values() );
    }
}
