package com.inet.store.client.ui.handler;

import com.inet.config.internal.NodeRestarter;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.internal.PluginConfigManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Restart the server.
 */
public class RestartHandler extends ServiceMethod<Void, Void> {

    /**
     * Restart the server
     *
     * @param request the HTTP request.
     * @param response the HTTP response
     * @param ignoredArg will be always null
     * @return result of question, null object to mark that it is answered.
     * @throws IOException if the request can not be answered
     */
    public Void restartServerNodes( HttpServletRequest request, HttpServletResponse response, Void ignoredArg ) throws IOException
    {
        // Restarting is refused on a public store, so only a private installation can trigger it.
        if( PluginConfigManager.getInstance().isPublicStore() ) {
            throw new ClientMessageException( PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.error.notallowed" ) );
        }
        // Restarts every server node, not only the one that received the request.
        NodeRestarter.restartAllServerNodes();
        return null;
    }

    @Override
    public String getMethodName() {
        // This name is the key the client uses to call the handler, so it must match the client
        // side.
        return "store.restart";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void ignoredArg ) throws IOException
    {
        // Delegates so that the typed method can be called directly as well as through the service
        // dispatcher.
        return restartServerNodes( request, response, ignoredArg );
    }

}
