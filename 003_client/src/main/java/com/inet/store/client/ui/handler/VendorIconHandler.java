package com.inet.store.client.ui.handler;

import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Load the icon of the vendor.
 */
public class VendorIconHandler extends ServiceMethod<Void, Void> {

    /**
     * Load the icon of the vendor.
     *
     * @param request the HTTP request
     * @param response the HTTP response
     * @param ignoredArg is always null
     * @return null object to mark that handling is done
     * @throws IOException canceled question to client
     */
    public Void serveVendorIcon( HttpServletRequest request, HttpServletResponse response, Void ignoredArg ) throws IOException
    {
        // Always serves the same bundled image; the request carries no parameters.
        AngularContentService.serveStaticContent( request, response,
                getClass().getResource( "/com/inet/store/client/images/inet.svg" ), "", true );
        return null;
    }

    @Override
    public String getMethodName() {
        // This name is the key the client uses to call the handler, so it must match the client
        // side.
        return "store.vendoricon";
    }

    @Override
    public short getMethodType() {
        return 2;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void ignoredArg ) throws IOException
    {
        return serveVendorIcon( request, response, ignoredArg );
    }

}
