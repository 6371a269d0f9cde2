/*
 * Serves one screenshot of a plugin as a PNG image, picked by the zero-based "nr" parameter. The
 * plugin is looked up from the "pid", "version" and "beta" parameters. An empty version is
 * defaulted as in the icon handler: the newest minor version on a public store, no version
 * otherwise. When the plugin, the index or the image is not found, nothing is written and the
 * method just returns.
 */
package com.inet.store.client.ui.handler;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.utils.Version;
import com.inet.store.client.internal.ArtifactKey;
import com.inet.store.client.internal.MavenChannel;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.shared.PluginMergedDetails;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The resolver to serve screenshot images for plugins.
 */
public class ScreenshotMethod extends ServiceMethod<Void, Void>
{

    public Void serveScreenshot( HttpServletRequest request, HttpServletResponse response, Void data )
            throws IOException
    {
        String pid = request.getParameter( "pid" );
        String version = request.getParameter( "version" );
        // parseBoolean gives false for a missing parameter or any value other than "true" in any
        // letter case. A non-empty version is used as sent, together with this flag.
        boolean beta = Boolean.parseBoolean( request.getParameter( "beta" ) );
        if( StringFunctions.isEmpty( version ) )
        {
            if( PluginConfigManager.getInstance().isPublicStore() )
            {
                Set<ArtifactKey> minorVersions = PluginConfigManager.getInstance().getAvailableMinorVersions();
                // The guard keeps get() below from failing on an empty set; with no minor versions
                // the version stays as sent.
                if( !minorVersions.isEmpty() )
                {
                    ArtifactKey newestVersion = minorVersions.stream()//
                            .max( ( v1, v2 ) -> v1.getVersionValue().compareTo( v2.getVersionValue() ) )//
                            .get();
                    beta = newestVersion.getChannel().equals( MavenChannel.Beta );
                    Version versionValue = newestVersion.getVersionValue();
                    // With major 22 and minor 4 on the beta channel, the lookup becomes beta=true
                    // and version "22.4".
                    version = versionValue.getMajor() + "." + versionValue.getMinor();
                }
            }
            else
            {
                // Off the public store an empty parameter becomes null, so the lookup gets no
                // version.
                version = null;
            }
        }
        // Used as a list index, so "nr" 2 selects the third screenshot.
        int nr = Integer.parseInt( request.getParameter( "nr" ) );
        PluginMergedDetails plugin = PluginConfigManager.getInstance().getPlugin( pid, beta, version );
        if( plugin != null )
        {
            List<byte[]> screenshots = plugin.getScreenshots();
            // An index equal to or above the count, such as 3 for a plugin with three screenshots,
            // writes nothing.
            if( nr < screenshots.size() )
            {
                byte[] screenshot = screenshots.get( nr );
                if( screenshot != null )
                {
                    InputStream input = new FastByteArrayInputStream( screenshot );
                    // The bytes are wrapped in a stream and sent with content type "image/png" and
                    // the current time.
                    AngularContentService.serveStaticContent( request, response, input, System.currentTimeMillis(), "image/png", true );
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "store.screenshot";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        // Type 2, shared with the icon and teaser handlers, which also write image bytes directly.
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void data )
            throws IOException
    {
        return serveScreenshot( request, response, data );
    }
}
