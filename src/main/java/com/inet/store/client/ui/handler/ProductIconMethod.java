package com.inet.store.client.ui.handler;

import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A server method to return the selected product logo.
 */
public class ProductIconMethod extends ServiceMethod<Void, Void>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "store.producticon";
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
        // This method takes no parameter, so the cast only passes the unused value through.
        return serveProductIcon( request, response, (Void)o );
    }

    /**
     * Serves the logo of the application.
     * @param request the request
     * @param response the response
     * @param parameter not used
     * @return always null
     * @throws IOException if an I/O error occurs
     */
    public Void serveProductIcon( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void parameter )
        throws IOException
    {
        // The logo comes from the single registered application description; the logo URL is
        // requested with the argument 64.
        ApplicationDescription productDescription = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        AngularContentService.serveStaticContent( request, response, productDescription.getLogoURL( 64 ), "", true );
        return null;
    }

}
