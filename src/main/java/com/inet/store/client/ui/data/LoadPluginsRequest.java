package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;

/**
 * Request to load plugins.
 */
@JsonData
public class LoadPluginsRequest
{
    /**
     * Returned unchanged in LoadPluginsResponse so the client can discard replies to older
     * searches.
     */
    private int requestNumber;

    private String searchTerm;

    private String categoryId;

    /**
     * Product and version together select which plugin set is loaded.
     */
    private String product;

    private String version;

    private boolean installedOnly;

    private boolean betaVersions;

    /**
     * @return the requestNumber
     */
    public int getRequestNumber()
    {
        return requestNumber;
    }

    /**
     * @return the searchTerm
     */
    public String getSearchTerm()
    {
        return searchTerm;
    }

    /**
     * @return the categoryId
     */
    public String getCategoryId()
    {
        return categoryId;
    }

    /**
     * @return the product to load
     */
    public String getProduct()
    {
        return product;
    }

    /**
     * @return the product version to load
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * @return true if only installed plugins should be loaded
     */
    public boolean isInstalledOnly()
    {
        return installedOnly;
    }

    /**
     * @return true if beta versions should be included
     */
    public boolean isBetaVersions()
    {
        return betaVersions;
    }

}
