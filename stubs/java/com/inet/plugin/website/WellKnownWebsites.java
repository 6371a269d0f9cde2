// Stand-in for the host platform: addresses of outside websites, from system properties store.baseurl and website.baseurl.
package com.inet.plugin.website;

public class WellKnownWebsites
{
    /**
     * Base URL of the plugin store server, always ending in "/". Read at class load from the system property
     * "store.baseurl" (default http://localhost:9091/); not a compile-time constant.
     */
    public static final String STORE_BASE_URL = withSlash( System.getProperty( "store.baseurl", "http://localhost:9091/" ) );

    /**
     * Base URL of the product website, always ending in "/". Read at class load from the system property
     * "website.baseurl" (default http://localhost:9092/).
     */
    public static final String WEBSITE_BASE_URL = withSlash( System.getProperty( "website.baseurl", "http://localhost:9092/" ) );

    private static String withSlash( String url )
    {
        return url.endsWith( "/" ) ? url : url + "/";
    }
}
