package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;

/**
 * Response containing details about a plugin.
 */
@JsonData
public class LoadPluginDetailsResponse
{
    private int requestNumber;

    private PluginDetailsDescription pluginDetails;

    /**
     * Creates a new instance of this data object.
     *
     * @param requestNumber the number of the request
     * @param pluginDetails the details of the plugin
     */
    public LoadPluginDetailsResponse( int requestNumber, PluginDetailsDescription pluginDetails )
    {
        this.requestNumber = requestNumber;
        this.pluginDetails = pluginDetails;
    }
}
