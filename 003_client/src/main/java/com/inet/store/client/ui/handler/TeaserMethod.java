/*
 * Serves a plugin's teaser image as a PNG, with the plugin named by the "pid", "version" and
 * "beta" parameters. An empty version is resolved as in the icon and screenshot handlers: the
 * newest available minor version and its channel on a public store, no version elsewhere. When the
 * plugin or its teaser is missing, nothing is written, and unlike the icon handler no default
 * image is served.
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
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The resolver to serve teaser images for plugins.
 */
public class TeaserMethod extends ServiceMethod<Void, Void>
{

    public Void serveTeaser( HttpServletRequest request, HttpServletResponse response, Void data )
            throws IOException
    {
        String pid = request.getParameter( "pid" );
        String version = request.getParameter( "version" );
        // parseBoolean gives false for a missing parameter or any value other than "true", so the
        // stable channel is the default.
        boolean beta = Boolean.parseBoolean( request.getParameter( "beta" ) );
        if( StringFunctions.isEmpty( version ) )
        {
            if( PluginConfigManager.getInstance().isPublicStore() )
            {
                Set<ArtifactKey> minorVersions = PluginConfigManager.getInstance().getAvailableMinorVersions();
                // The guard keeps get() below from failing; with no minor versions the version
                // stays as sent.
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
        PluginMergedDetails plugin = PluginConfigManager.getInstance().getPlugin( pid, beta, version );
        if( plugin != null )
        {
            byte[] teaser = plugin.getTeaser();
            if( teaser != null )
            {
                InputStream input = new FastByteArrayInputStream( teaser );
                // The bytes are wrapped in a stream and sent with content type "image/png" and the
                // current time.
                AngularContentService.serveStaticContent( request, response, input, System.currentTimeMillis(), "image/png", true );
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
        return "store.teaser";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        // Type 2, as in the other handlers here that write image bytes directly.
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void data )
            throws IOException
    {
        return serveTeaser( request, response, data );
    }
}
