package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;

import java.util.List;
import java.util.Map;

/**
 * Request to execute an action.
 */
@JsonData
public class ExecuteActionRequest
{
    /**
     * A map of action name to plugin ids, as read from the request JSON.
     */
    private Map<String, List<String>> actions;

    /**
     * Plugin lookups include beta versions when true.
     */
    private boolean betaVersions;

    private String version;

    private String clientID;

    /**
     * @return the actions to perform
     */
    public Map<String, List<String>> getActions()
    {
        return actions;
    }

    /**
     * @return true if beta versions should be shown in the list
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

    /**
     * @return the client id
     */
    public String getClientID()
    {
        return clientID;
    }

}
