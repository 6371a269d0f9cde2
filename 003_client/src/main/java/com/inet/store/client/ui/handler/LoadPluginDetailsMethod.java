/*
 * Serves "store.loadplugindetails": looks up a plugin by id, beta flag and version and wraps it
 * with the request number into the response. On a public store with no version in the request, the
 * newest available minor version and its channel are used instead. If no plugin is found, the
 * response carries null details.
 */
package com.inet.store.client.ui.handler;

import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.utils.Version;
import com.inet.store.client.internal.ArtifactKey;
import com.inet.store.client.internal.MavenChannel;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.shared.PluginMergedDetails;
import com.inet.store.client.ui.data.LoadPluginDetailsRequest;
import com.inet.store.client.ui.data.LoadPluginDetailsResponse;
import com.inet.store.client.ui.data.PluginDetailsDescription;

import java.io.IOException;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Loads the details of a single plugin.
 */
public class LoadPluginDetailsMethod extends ServiceMethod<LoadPluginDetailsRequest, LoadPluginDetailsResponse>
{

    /**
     * @inheritDoc
     */
    @Override
    public LoadPluginDetailsResponse invoke( HttpServletRequest request, HttpServletResponse response,
                                             LoadPluginDetailsRequest data)
        throws IOException
    {
        String id = data.getId();
        String version = data.getVersion();
        boolean betaVersion = data.isBetaVersions();
        // Only a public store gets this default; a private store passes an empty version on as it
        // is.
        if( StringFunctions.isEmpty( version ) && PluginConfigManager.getInstance().isPublicStore() )
        {
            // we search for the newest version here and assume this as default
            Set<ArtifactKey> versions = PluginConfigManager.getInstance().getAvailableMinorVersions();
            if( !versions.isEmpty() )
            {
                // Picks the highest version value; the emptiness check above ensures get finds
                // one.
                ArtifactKey newestVersion = versions.stream().max( ( v1, v2 ) -> v1.getVersionValue().compareTo( v2.getVersionValue() ) ).get();
                // The channel of the newest version overrides the request's beta flag. Example:
                // newest 3.2.5 on the Beta channel gives version "3.2" with beta true.
                betaVersion = newestVersion.getChannel().equals( MavenChannel.Beta );
                Version versionValue = newestVersion.getVersionValue();
                version = versionValue.getMajor() + "." + versionValue.getMinor();
            }
        }

        PluginMergedDetails details = PluginConfigManager.getInstance().getPlugin( id, betaVersion, version );
        PluginDetailsDescription detailsDescription = null;

        if( details != null )
        {
            // The same beta flag and version used for the lookup go into the description.
            detailsDescription = PluginDetailsDescription.from( details, betaVersion, version );
        }
        // The request number is returned unchanged alongside the details.
        return new LoadPluginDetailsResponse( data.getRequestNumber(), detailsDescription );
    }

    /**
    * @inheritDoc
    */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
    * @inheritDoc
    */
    @Override
    public String getMethodName()
    {
        // Name under which this service method is registered.
        return "store.loadplugindetails";
    }

}
