package com.inet.store.client.ui.handler;

import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A server method to return the vendor icon.
 */
public class VendorIconMethod extends ServiceMethod<Void, Void>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "store.vendoricon";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        // Like the other icon methods this returns type 2, because it writes the image itself
        // instead of returning data.
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object o )
        throws IOException
    {
        return serveVendorIcon( request, response, (Void)o );
    }

    /**
     * Serves the vendor icon.
     * @param request the request
     * @param response the response
     * @param parameter not used
     * @return always null
     * @throws IOException if an I/O error occurs
     */
    public Void serveVendorIcon( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void parameter )
        throws IOException
    {
        // The same bundled vendor image is served for every request, whatever parameters are
        // given.
        AngularContentService.serveStaticContent( request, response, getClass().getResource( "/com/inet/store/client/images/inet.svg" ), "",
                                                  true );
        return null;
    }

}
