package com.inet.store.client.ui.handler;

import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Load the icon of a plugin.
 */
public class StoreProductIconHandler extends ServiceMethod<Void, Void> {

    /**
     * Serve a product icon for a plugin.
     *
     * @param request the HTTP request
     * @param response the HTTP response
     * @param ignoredArg is always null
     * @return null object to mark that handling is done
     * @throws IOException canceled question to client
     */
    public Void serveStoreProductIcon( HttpServletRequest request, HttpServletResponse response, Void ignoredArg ) throws IOException
    {
        // The pid parameter becomes part of a resource path; if it is missing, the lookup uses
        // "null.svg" and normally falls back to the generic icon.
        String pid = request.getParameter( "pid" );
        URL logo = getClass().getResource( "/com/inet/store/client/images/" + pid + ".svg" );
        if( logo != null ) {
            AngularContentService.serveStaticContent( request, response, logo, "", true );
        } else {
            AngularContentService.serveStaticContent( request, response,
                    getClass().getResource( "/com/inet/store/client/images/plugin.svg" ), "", true );
        }
        return null;
    }

    @Override
    public String getMethodName() {
        // This name is the key the client uses to call the handler, so it must match the client
        // side.
        return "store.storeproducticon";
    }

    @Override
    public short getMethodType() {
        return 2;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void ignoredArg ) throws IOException
    {
        return serveStoreProductIcon( request, response, ignoredArg );
    }

}
