package com.inet.store.client.ui.handler;

import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;

import javax.annotation.Nonnull;

/**
 * A server method to return the icon of a store plugin.
 */
public class StoreProductIconMethod extends ServiceMethod<Void, Void>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "store.storeproducticon";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object o )
        throws IOException
    {
        return serveStoreProductIcon( request, response, (Void)o );
    }

    /**
     * Serves the icon of the plugin given by the request parameter "pid", or a default plugin icon.
     * @param request the request
     * @param response the response
     * @param parameter not used
     * @return always null
     * @throws IOException if an I/O error occurs
     */
    public Void serveStoreProductIcon( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void parameter )
        throws IOException
    {
        String artifactid = request.getParameter( "pid" );
        // The "pid" parameter selects a bundled SVG by name; a missing parameter yields a lookup
        // for "null.svg", which finds nothing.
        URL resource = getClass().getResource( "/com/inet/store/client/images/" + artifactid + ".svg" );
        if( resource != null )
        {
            AngularContentService.serveStaticContent( request, response, resource, "", true );
            return null;
        }
        // Any pid without its own bundled icon falls back to the generic plugin icon.
        AngularContentService.serveStaticContent( request, response, getClass().getResource( "/com/inet/store/client/images/plugin.svg" ), "",
                                                  true );
        return null;
    }

}
