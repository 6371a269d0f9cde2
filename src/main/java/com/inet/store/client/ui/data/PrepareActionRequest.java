package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Request to prepare an action on plugins.
 */
@JsonData
public class PrepareActionRequest
{
    /**
     * Ids of the plugins the action targets; filled from JSON, so it may be null if the client
     * omits it.
     */
    private List<String> pids;

    private String actionKey;

    private boolean betaVersions;

    /**
     * Target product version, used together with betaVersions to resolve which plugin releases
     * apply.
     */
    private String version;

    private String product;

    /**
    * @return the pids
    */
    public List<String> getPids()
    {
        return pids;
    }

    /**
     * @return the actionKey
     */
    public String getActionKey()
    {
        return actionKey;
    }

    /**
     * @return the betaVersions
     */
    public boolean isBetaVersions()
    {
        return betaVersions;
    }

    /**
     * @return get version
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * @return the product
     */
    public String getProduct()
    {
        return product;
    }
}
