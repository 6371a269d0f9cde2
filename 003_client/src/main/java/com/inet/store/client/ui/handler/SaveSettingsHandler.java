package com.inet.store.client.ui.handler;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.ui.data.SaveSettingsRequest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Save settings made in the configuration dialog.
 */
public class SaveSettingsHandler extends ServiceMethod<SaveSettingsRequest, Void> {

    /**
     * Save the settings made within the client.
     *
     * @param request the HTTP request.
     * @param response the HTTP response
     * @param saveSettingsRequest the data send by the client for saving.
     * @return will always be null and be returned to mark that the function has been executed and handled the request.
     * @throws IOException if something fails on IO.
     */
    public Void saveSettings( HttpServletRequest request, HttpServletResponse response, SaveSettingsRequest saveSettingsRequest ) throws IOException
    {
        // Settings cannot be changed on a public store; the client gets a readable message instead
        // of a generic error.
        if( PluginConfigManager.getInstance().isPublicStore() ) {
            throw new ClientMessageException( PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.error.notallowed" ) );
        }
        boolean includeBeta = saveSettingsRequest.includeBetaVersions();
        Configuration conf = ConfigurationManager.getInstance().getCurrent();
        // When a recovery configuration is active, the values go there instead of into the current
        // configuration, so the edit lands in the configuration actually in use. If the recovery
        // name is set but cannot be loaded, the current configuration is used.
        String recoveryCfg = ConfigurationManager.getRecoveryConfiguration();
        if( recoveryCfg != null ) {
            Configuration recovery = ConfigurationManager.getInstance().get( recoveryCfg );
            if( recovery != null ) {
                conf = recovery;
            }
        }
        // Values are stored as strings, for example "true" and "30", because the configuration
        // keeps only string values.
        conf.put( PluginStoreClientPlugin.KEY_STORE_BETAVERSION, String.valueOf( includeBeta ) );
        // The interval is written as given, with no range check, so zero or negative values are
        // stored unchanged.
        int updateInterval = saveSettingsRequest.getUpdateInterval();
        conf.put( PluginStoreClientPlugin.KEY_STORE_UPDATEINTERVAL, String.valueOf( updateInterval ) );
        return null;
    }

    @Override
    public String getMethodName() {
        // This name is the key the client uses to call the handler, so it must match the client
        // side.
        return "store.savesettings";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, SaveSettingsRequest saveSettingsRequest ) throws IOException
    {
        return saveSettings( request, response, saveSettingsRequest );
    }

}
