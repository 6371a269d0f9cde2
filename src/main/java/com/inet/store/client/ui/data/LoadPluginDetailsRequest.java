package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;

/**
 * Request to load the details of a plugin.
 */
@JsonData
public class LoadPluginDetailsRequest
{
    /**
     * Echoed in the response so the client can match replies to requests and drop outdated ones.
     */
    private int requestNumber;

    private String id;

    private boolean betaVersions;

    private String version;

    /**
     * @return the request number
     */
    public int getRequestNumber()
    {
        return requestNumber;
    }

    /**
     * @return the id of the plugin
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return true if betaVersions should be included
     */
    public boolean isBetaVersions()
    {
        return betaVersions;
    }

    /**
     * @return the version
     */
    public String getVersion()
    {
        return version;
    }

}
