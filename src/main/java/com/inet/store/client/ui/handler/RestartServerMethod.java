package com.inet.store.client.ui.handler;

import com.inet.config.internal.NodeRestarter;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.internal.PluginConfigManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A server method to restart all server nodes.
 */
public class RestartServerMethod extends ServiceMethod<Void, Void>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "store.restart";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object o )
        throws IOException
    {
        return restartServer( request, response, (Void)o );
    }

    /**
     * Restarts all server nodes.
     * @param request the request
     * @param response the response
     * @param parameter not used
     * @return always null
     * @throws IOException if an I/O error occurs
     */
    public Void restartServer( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void parameter )
        throws IOException
    {
        // this is not allowed if we use the public store instance
        if( PluginConfigManager.getInstance().isPublicStore() )
        {
            throw new ClientMessageException( PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.error.notallowed" ) );
        }
        // Restarts every server node, not only the one serving this request.
        NodeRestarter.restartAllServerNodes();
        return null;
    }

}
