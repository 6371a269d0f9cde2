/*
 * Serves a plugin's icon image for a request that names the plugin in its "pid" parameter, with
 * optional "version" and "beta" parameters. When no version is given on a public store, the newest
 * available minor version and its channel are used; otherwise the lookup runs without a version.
 * The found plugin's icon bytes are written to the response. A bundled default image is served
 * when no plugin or no icon is found.
 */
package com.inet.store.client.ui.handler;

import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.utils.Version;
import com.inet.store.client.internal.ArtifactKey;
import com.inet.store.client.internal.MavenChannel;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.shared.PluginMergedDetails;

import java.io.IOException;
import java.net.URL;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The resolver to serve icon images for plugins.
 */
public class IconMethod extends ServiceMethod<Void, Void>
{

    public Void serveIcon( HttpServletRequest request, HttpServletResponse response, Void data )
            throws IOException
    {
        String pid = request.getParameter( "pid" );
        String version = request.getParameter( "version" );
        // parseBoolean yields false for a missing parameter or for any value other than "true" in
        // any letter case, so the stable channel is the default.
        boolean beta = Boolean.parseBoolean( request.getParameter( "beta" ) );
        if( StringFunctions.isEmpty( version ) )
        {
            if( PluginConfigManager.getInstance().isPublicStore() )
            {
                Set<ArtifactKey> minorVersions = PluginConfigManager.getInstance().getAvailableMinorVersions();
                // The emptiness check keeps the get() below from failing on an empty Optional;
                // with no minor versions the version stays empty.
                if( !minorVersions.isEmpty() )
                {
                    ArtifactKey newestVersion = minorVersions.stream()//
                            .max( ( v1, v2 ) -> v1.getVersionValue().compareTo( v2.getVersionValue() ) )//
                            .get();
                    beta = newestVersion.getChannel().equals( MavenChannel.Beta );
                    Version versionValue = newestVersion.getVersionValue();
                    // Only major and minor are kept, so a newest key with major 22 and minor 4 on
                    // the beta channel turns the request into beta=true and version "22.4".
                    version = versionValue.getMajor() + "." + versionValue.getMinor();
                }
            }
            else
            {
                // Off the public store an empty parameter becomes null, so the lookup gets no
                // version at all.
                version = null;
            }
        }
        PluginMergedDetails plugin = PluginConfigManager.getInstance().getPlugin( pid, beta, version );
        if( plugin != null )
        {
            byte[] icon = plugin.getIcon();
            if( icon != null )
            {
                AngularContentService.serveIcon( request, response, icon );
                return null;
            }
        }
        // fall back to the default plugin icon
        URL base = getClass().getResource( "/com/inet/store/client/images/plugin.svg" );
        AngularContentService.serveStaticContent( request, response, base, "", true );
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "store.icon";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        // The screenshot and teaser handlers, which also write image bytes directly, return the
        // same type 2; the handlers that return a data object use 1.
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void data )
            throws IOException
    {
        return serveIcon( request, response, data );
    }
}
