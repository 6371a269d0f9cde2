package com.inet.store.client.ui.handler;

import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Load the icon of the server application.
 */
public class ProductIconHandler extends ServiceMethod<Void, Void> {

    /**
     * Load the icon of the server application.
     *
     * @param request the HTTP request
     * @param response the HTTP response
     * @param ignoredArg is always null
     * @return null object to mark that handling is done
     * @throws IOException canceled question to client
     */
    public Void serveProductIcon( HttpServletRequest request, HttpServletResponse response, Void ignoredArg ) throws IOException
    {
        // The application description is looked up on every call, so a changed logo is served
        // without restarting; a missing single instance would fail here with no fallback.
        ApplicationDescription applicationDescription = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        // 64 is the requested logo size in pixels, passed straight to getLogoURL.
        AngularContentService.serveStaticContent( request, response, applicationDescription.getLogoURL( 64 ), "", true );
        return null;
    }

    @Override
    public String getMethodName() {
        // This name is the key the client uses to call the handler, so it must match the client
        // side.
        return "store.producticon";
    }

    @Override
    public short getMethodType() {
        return 2;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void ignoredArg ) throws IOException
    {
        // Delegates so that the typed method can be called directly as well as through the service
        // dispatcher.
        return serveProductIcon( request, response, ignoredArg );
    }

}
