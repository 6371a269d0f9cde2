// Stand-in for the host platform: name, version, store product id and logo of the host application.
package com.inet.plugin;

import java.net.URL;

import javax.annotation.Nonnull;

import com.inet.shared.utils.Version;

public class ApplicationDescription
{
    private final Version version;

    /**
     * @param version the version of the host (the core version)
     */
    ApplicationDescription( @Nonnull Version version )
    {
        this.version = version;
    }

    /**
     * @return the description registered in the ServerPluginManager
     */
    public static @Nonnull ApplicationDescription get()
    {
        return ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
    }

    /**
     * @return the product id of the host in the plugin store: system property "host.productid", default "reporting"
     */
    public @Nonnull String getStoreProductId()
    {
        return System.getProperty( "host.productid", "reporting" );
    }

    /**
     * @return the name of the host: system property "host.appname", default "Plugin Host"
     */
    public @Nonnull String getApplicationName()
    {
        return System.getProperty( "host.appname", "Plugin Host" );
    }

    public @Nonnull Version getVersion()
    {
        return version;
    }

    /**
     * @param size the wanted size in pixels; the logo is an SVG and fits every size
     * @return the logo of the host
     */
    public URL getLogoURL( int size )
    {
        return ApplicationDescription.class.getResource( "/com/inet/plugin/logo.svg" );
    }
}
