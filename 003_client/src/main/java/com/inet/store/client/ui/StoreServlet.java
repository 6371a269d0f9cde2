/*
 * Builds and serves the page for the plugin store at "/store", from the store.html template and
 * store.js. The page is set up as an installable web app with the localized store title as its
 * name. The request path is read as keyword/value segments. When a "pid" segment names a plugin
 * that the config manager can resolve, that plugin's description becomes the page description.
 */
package com.inet.store.client.ui;

import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.shared.PluginMergedDetails;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Display the plugin store for the client.
 */
public class StoreServlet extends AngularApplicationServlet
{
  /**
   * Creates the servlet for the store path.
   */
  public StoreServlet()
  {
    super("/store");
  }

  @Override
  public void handleGet( HttpServletRequest request, HttpServletResponse response, String path, HashMap<String, String> params ) throws IOException
  {
    // Metadata is built fresh for each request, so the per-plugin description set below never
    // carries over to another request.
    ModuleMetaData metaData = new ModuleMetaData( getPath(), getClass().getResource( "/com/inet/store/client/ui/store.html" ) );
    metaData.setName( PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.title" ) );
    metaData.setPWAEnabled( true );
    metaData.setShowPwaPrompt( true );
    metaData.addJsPath( "store.js" );

    boolean installed;
    String category = null;
    String pid = null;
    String product = null;
    String version = null;
    boolean beta = false;

    // An empty path skips parsing, and the page is served with no description.
    if( !StringFunctions.isEmpty( path ) )
    {
      // Segments are scanned left to right, and a keyword consumes the segments after it by
      // advancing i. Because of this, the later checks in the same pass test the consumed value,
      // not the keyword. For example, "pid/abc/product/x/2.1 (Beta)" gives pid "abc", product "x",
      // version "2.1" and beta true.
      String[] parts = path.split( "/" );
      for( int i = 0; i < parts.length; i++ )
      {
        if( "pid".equalsIgnoreCase( parts[i] ) && (i < parts.length - 1) )
          pid = parts[++i];

        if( "installed".equalsIgnoreCase( parts[i] ) )
          installed = true;

        if( "category".equalsIgnoreCase( parts[i] ) && (i < parts.length - 1) )
          category = parts[++i];

        // A product needs two more segments after it, one for the name and one for the version.
        if( "product".equalsIgnoreCase( parts[i] ) && (i < parts.length - 2) )
        {
          product = parts[++i];
          version = parts[++i];
          if( version.endsWith( " (Beta)" ) )
          {
            // The value 7 is the length of " (Beta)", so exactly that suffix is removed.
            version = version.substring( 0, version.length() - 7 );
            beta = true;
          }
        }
      }
    }

    if( !StringFunctions.isEmpty( pid ) )
    {
      // The version and beta flag from a product segment choose which variant of the plugin
      // supplies the description.
      PluginMergedDetails pmd = PluginConfigManager.getInstance().getPlugin( pid, beta, version );
      if( pmd != null )
      {
        String desc = pmd.getDescription();
        if( !StringFunctions.isEmpty( desc ) )
          metaData.setDescription( desc );
      }
    }

    AngularContentService.serveTemplate( request, response, null, metaData );
  }
}
