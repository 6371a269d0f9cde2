package com.inet.store.client.ui.handler;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.ui.data.ExecuteActionRequest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler to start a silent update now.
 */
public class UpdateNowHandler extends ServiceMethod<ExecuteActionRequest, Void> {

    /**
     * Start a silent update of the plugins.
     *
     * @param request the HTTP request
     * @param response the HTTP response
     * @param actionRequest describe the particular action
     * @return null that mark this method as handled
     * @throws IOException if the response can not be written
     */
    public Void updateNow( HttpServletRequest request, HttpServletResponse response, ExecuteActionRequest actionRequest )
            throws IOException
    {
        // Unlike the other modifying handlers, this method makes no public store check.
        PluginConfigManager.getInstance().silentUpdate( true );
        return null;
    }

    @Override
    public String getMethodName() {
        // This name is the key the client uses to call the handler, so it must match the client
        // side.
        return "store.updatenow";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, ExecuteActionRequest actionRequest )
            throws IOException
    {
        return updateNow( request, response, actionRequest );
    }

}
