// Stand-in for the host platform: a theme source file (LESS) a plug-in adds to an application.
package com.inet.theme.server;

import java.net.URL;

public class ThemeResource
{
    private final String application;

    private final URL url;

    /**
     * @param application the application, e.g. "remotegui"
     * @param url the resource, may be null if missing
     */
    public ThemeResource( String application, URL url )
    {
        this.application = application;
        this.url = url;
    }

    public String getApplication()
    {
        return application;
    }

    public URL getUrl()
    {
        return url;
    }
}
