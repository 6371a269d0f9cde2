package com.inet.store.client.ui.handler;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.ui.data.SaveSettingsRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A server method to save the changed settings
 */
public class SaveSettingsMethod extends ServiceMethod<SaveSettingsRequest, Void>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "store.savesettings";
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
        return saveSettings( request, response, (SaveSettingsRequest)o );
    }

    /**
     * Saves the beta option and the update interval.
     * @param request the request
     * @param response the response
     * @param parameter the settings to save
     * @return always null
     * @throws IOException if an I/O error occurs
     */
    public Void saveSettings( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                              SaveSettingsRequest parameter ) throws IOException
    {
        // this is not allowed if we use the public store instance
        if( PluginConfigManager.getInstance().isPublicStore() )
        {
            throw new ClientMessageException( PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.error.notallowed" ) );
        }
        // handle changes of beta option and update interval
        boolean betaVersions = parameter.includeBetaVersions();
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        // The recovery configuration, if one is set and exists, takes precedence over the current
        // one, so the settings land where the server will read them.
        Configuration current = configurationManager.getCurrent();
        String recoveryConfiguration = ConfigurationManager.getRecoveryConfiguration();
        if( recoveryConfiguration != null )
        {
            Configuration config = configurationManager.get( recoveryConfiguration );
            if( config != null )
            {
                current = config;
            }
        }
        // Both values are stored as strings; the update interval is written without any range
        // check.
        current.put( PluginStoreClientPlugin.KEY_STORE_BETAVERSION, String.valueOf( betaVersions ) );
        int updateInterval = parameter.getUpdateInterval();
        current.put( PluginStoreClientPlugin.KEY_STORE_UPDATEINTERVAL, String.valueOf( updateInterval ) );

        return null;
    }

}
