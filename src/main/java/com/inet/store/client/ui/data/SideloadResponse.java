package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;

/**
 * A response to add side load plugins.
 *
 */
@JsonData
public class SideloadResponse
{
    private String targetPluginId;

    /**
     * Error texts are joined into one string; null when no errors occurred.
     */
    private String errorMessages;

    /**
     * Set the response with default values.
     *
     * @param targetPluginId target plugin id.
     * @param errorMessages error messages.
     */
    public SideloadResponse( String targetPluginId, String errorMessages )
    {
        this.targetPluginId = targetPluginId;
        this.errorMessages = errorMessages;
    }

}
