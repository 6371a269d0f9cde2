package com.inet.store.client.ui.handler;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.ui.data.ExecuteActionRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A server method to trigger a silent update immediately.
 */
public class UpdateNowMethod extends ServiceMethod<ExecuteActionRequest, Void>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "store.updatenow";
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
        return updateNow( request, response, (ExecuteActionRequest)o );
    }

    /**
     * Triggers a silent update.
     * @param request the request
     * @param response the response
     * @param parameter not used
     * @return always null
     * @throws IOException if an I/O error occurs
     */
    public Void updateNow( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, ExecuteActionRequest parameter )
        throws IOException
    {
        // Starts the silent update at once instead of waiting for the configured update interval.
        PluginConfigManager.getInstance().silentUpdate( true );
        return null;
    }

}
