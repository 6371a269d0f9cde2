/*
 * Serves the store page for GET requests under "/store". It builds module metadata for the bundled
 * HTML template with the store title, PWA support and the store script, then scans the path
 * segments for a plugin id, a category and a product with a version. When an id is present and the
 * configuration manager returns that plugin, the plugin's description and name are placed in the
 * page metadata before the template is served.
 */
package com.inet.store.client.ui;

import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.shared.PluginMergedDetails;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * The servlet that displays the plugin store.
 */

public class StoreServlet extends AngularApplicationServlet
{

    /**
     * Create a new instance with the path '/store'
     */
    public StoreServlet()
    {
        super( "/store" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleGet( HttpServletRequest req, HttpServletResponse resp, String path, HashMap<String, String> parameter ) throws IOException
    {
        ModuleMetaData md = new ModuleMetaData( getPath(), getClass().getResource( "/com/inet/store/client/ui/store.html" ) );
        md.setName( PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.title" ) );
        md.setPWAEnabled( true );
        md.setShowPwaPrompt( true );
        md.addJsPath( "store.js" );

        // Read the requested plugin id, category and product from the path
        String id = null;
        String categoryId = null;
        String product = null;
        String version = null;
        boolean showBeta = false;
        boolean onlyInstalled = false;
        if( !StringFunctions.isEmpty( path ) )
        {
            // Segments are read as keywords followed by their values. For example,
            // "pid/abc/product/x/2.0 (Beta)" sets id to "abc", product to "x", version to "2.0"
            // and showBeta to true. A keyword that has no following value segment is skipped, and
            // "product" is skipped unless two segments follow it.
            String[] parts = path.split( "/" );
            for( int i = 0; i < parts.length; i++ )
            {
                if( "pid".equalsIgnoreCase( parts[i] ) && i < ( parts.length - 1 ) )
                {
                    // Advances i past the value, so the checks that follow in this same iteration
                    // examine the value segment, not the keyword.
                    id = parts[++i];
                }
                if( "installed".equalsIgnoreCase( parts[i] ) )
                {
                    onlyInstalled = true;
                }
                if( "category".equalsIgnoreCase( parts[i] ) && i < ( parts.length - 1 ) )
                {
                    categoryId = parts[++i];
                }
                if( "product".equalsIgnoreCase( parts[i] ) && i < ( parts.length - 2 ) )
                {
                    product = parts[++i];
                    version = parts[++i];

                    // Removes the 7-character " (Beta)" suffix, so "2.0 (Beta)" becomes "2.0", and
                    // the plugin lookup below then asks for beta versions.
                    if( version.endsWith( " (Beta)" ) )
                    {
                        version = version.substring( 0, version.length() - 7 );
                        showBeta = true;
                    }
                }
            }
        }

        // Set additional store info to meta-data
        if( !StringFunctions.isEmpty( id ) )
        {
            PluginMergedDetails plugin = PluginConfigManager.getInstance().getPlugin( id, showBeta, version );
            if( plugin != null )
            {
                String description = plugin.getDescription();
                if( !StringFunctions.isEmpty( description ) )
                {
                    md.setDescription( description );
                    // The title is changed only when the description is non-empty, and it then
                    // reads as the plugin name, " - ", and the store title.
                    md.setName( plugin.getName() + " - " + PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.title" ) );
                }
            }
        }

        AngularContentService.serveTemplate( req, resp, null, md );
    }
}
