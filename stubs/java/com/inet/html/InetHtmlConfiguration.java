// Stand-in for the host platform: how an InetHtmlDocument treats its input.
package com.inet.html;

import javax.annotation.Nonnull;

public class InetHtmlConfiguration
{
    private static final InetHtmlConfiguration BROWSER = new InetHtmlConfiguration( true );

    private final boolean                      browserCompatible;

    private InetHtmlConfiguration( boolean browserCompatible )
    {
        this.browserCompatible = browserCompatible;
    }

    /**
     * The configuration that reads HTML the way a web browser does (HTML5 parsing rules: unclosed tags, misnested
     * tags and all named entities are fixed before the document is built).
     * @return the configuration
     */
    public static @Nonnull InetHtmlConfiguration getBrowserConfig()
    {
        return BROWSER;
    }

    /**
     * @return true if the input is normalized with HTML5 parsing rules first
     */
    public boolean isBrowserCompatible()
    {
        return browserCompatible;
    }
}
